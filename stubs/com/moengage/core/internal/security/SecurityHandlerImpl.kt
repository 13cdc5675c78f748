// Stand-in for the security module, an artifact the app adds to its build. Core looks for this
// class by name (SecurityManager.hasModule) and, finding it, accepts JWT authorisation in the
// InitConfig. It does no cryptography: core calls none of the module's members.
package com.moengage.core.internal.security

class SecurityHandlerImpl : SecurityHandler
