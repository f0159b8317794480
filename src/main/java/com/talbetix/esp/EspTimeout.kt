/*
 * Marks a passed read deadline, so callers can catch timeouts on their own.
 */
package com.talbetix.esp

import java.io.IOException

class EspTimeout(msg: String) : IOException(msg)
