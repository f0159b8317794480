/*
 * Defines the three input kinds a FieldSpec can declare.
 */
package com.talbetix.meshcore

enum class Kind { TEXT, NUMBER, CHOICE }
