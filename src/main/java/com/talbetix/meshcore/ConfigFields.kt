/*
 * Keeps the editor's field catalog as one fixed list of FieldSpec entries, each pairing a CLI key
 * with a label, a Kind and a section name. A field's value becomes a CLI line through
 * FieldSpec.setCommand, which gives "set <key> <value>" except for "password". Three extra string
 * lists hold ready-made options for bandwidth, SF and CR pickers.
 */
package com.talbetix.meshcore

/**
 * MeshCore CLI config fields shown in the editor, grouped by section.
 */
object ConfigFields {

    /**
     * Shared by choice fields that give only choices, so choiceLabels defaults to the same list
     * and "on" or "off" is both shown and sent.
     */
    private val ON_OFF = listOf("on", "off")

    /**
     * Section names are plain strings repeated on every entry, so a new field joins a group only
     * if its text matches exactly. Entries with distinct labels pass choices and choiceLabels by
     * position, and the two lists must line up index by index. NUMBER fields default to decimal =
     * true and signed = false, so whole-number fields set decimal = false, and only lat and lon
     * set signed = true.
     */
    val ALL = listOf(
        // Radio
        FieldSpec("tx", "TX power (dBm)", Kind.NUMBER, "Radio", decimal = false),
        FieldSpec("radio.rxgain", "RX boosted gain", Kind.CHOICE, "Radio", choices = ON_OFF),

        // Identity & location
        FieldSpec("name", "Node name (max 23 chars with location, 31 without)", Kind.TEXT, "Identity & location"),
        FieldSpec("lat", "Latitude (decimal degrees)", Kind.NUMBER, "Identity & location", signed = true),
        FieldSpec("lon", "Longitude (decimal degrees)", Kind.NUMBER, "Identity & location", signed = true),
        FieldSpec("owner.info", "Owner info (use | for a new line)", Kind.TEXT, "Identity & location"),

        // Access
        FieldSpec("password", "New admin password (leave blank to keep current)", Kind.TEXT, "Access", readable = false),
        FieldSpec("guest.password", "Guest password (blank recommended)", Kind.TEXT, "Access"),

        // Routing
        FieldSpec("repeat", "Repeat packets", Kind.CHOICE, "Routing", choices = ON_OFF),
        // 0/1/2 → 1/2/3-byte path hashes
        FieldSpec("path.hash.mode", "Path hash size", Kind.CHOICE, "Routing",
            listOf("0","1","2"), listOf("1 byte (mode 0)","2 bytes (mode 1)","3 bytes (mode 2)")),
        FieldSpec("flood.max", "Flood max hops (0–64)", Kind.NUMBER, "Routing", decimal = false),
        FieldSpec("loop.detect", "Loop detection", Kind.CHOICE, "Routing",
            choices = listOf("off", "minimal", "moderate", "strict")),
        FieldSpec("multi.acks", "Multi acks", Kind.CHOICE, "Routing", listOf("0","1"), listOf("off (0)","on (1)")),

        // Adverts
        FieldSpec("advert.interval", "Local advert interval (minutes, 60–240)", Kind.NUMBER, "Adverts", decimal = false),
        FieldSpec("flood.advert.interval", "Flood advert interval (hours, 3–168)", Kind.NUMBER, "Adverts", decimal = false),

        // Advanced
        FieldSpec("txdelay", "TX delay factor, flood (0–2)", Kind.NUMBER, "Advanced"),
        FieldSpec("direct.txdelay", "TX delay factor, direct (0–2)", Kind.NUMBER, "Advanced"),
        FieldSpec("rxdelay", "RX delay base (0–20, experimental)", Kind.NUMBER, "Advanced"),
        FieldSpec("dutycycle", "Duty cycle % (1–100, firmware 1.15+)", Kind.NUMBER, "Advanced", decimal = false),
        FieldSpec("int.thresh", "Interference threshold", Kind.NUMBER, "Advanced"),
        FieldSpec("agc.reset.interval", "AGC reset interval (seconds, 0 = off)", Kind.NUMBER, "Advanced", decimal = false),
    )

    /**
     * Kept as strings so each option is shown and sent exactly as written, for example "31.25"
     * with both decimals.
     */
    val BANDWIDTHS = listOf("7.8", "10.4", "15.6", "20.8", "31.25", "41.7", "62.5", "125", "250", "500")
    /**
     * The range is inclusive, giving eight strings from "5" to "12".
     */
    val SFS = (5..12).map { it.toString() }
    /**
     * Gives the four strings "5", "6", "7" and "8".
     */
    val CRS = (5..8).map { it.toString() }
}
