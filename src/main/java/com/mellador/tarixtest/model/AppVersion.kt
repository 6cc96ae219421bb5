/*
 * Pairs a version string with a required flag; every field has a default.
 */
package com.mellador.tarixtest.model

class AppVersion(
    var version: String? = null,
    var required: Boolean = false
)
