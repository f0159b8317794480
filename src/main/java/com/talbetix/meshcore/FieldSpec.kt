package com.talbetix.meshcore

/**
 * One editable MeshCore CLI config field.
 */
data class FieldSpec(
    val key: String,
    val label: String,
    val kind: Kind,
    val section: String,
    val choices: List<String> = emptyList(),
    val choiceLabels: List<String> = choices,
    val signed: Boolean = false,
    val decimal: Boolean = true,
    val readable: Boolean = true
) {
    /** "password" is set with its own command instead of `set <key>`. */
    fun setCommand(value: String) =
        if (key == "password") "password $value" else "set $key $value"
}
