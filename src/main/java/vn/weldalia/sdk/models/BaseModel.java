/*
 * Empty supertype of the models that BusinessHelper.execute accepts.
 */
package vn.weldalia.sdk.models;

public abstract class BaseModel {
}
