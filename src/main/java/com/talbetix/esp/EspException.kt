/*
 * Declares a message-only IOException subtype, so any IOException handler also catches it.
 */
package com.talbetix.esp

import java.io.IOException

class EspException(msg: String) : IOException(msg)
