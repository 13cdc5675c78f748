package com.moengage.core.exceptions

/**
 * A configuration asks for a module that is not in the app.
 */
class ModuleMissingError(message: String) : Error(message)
