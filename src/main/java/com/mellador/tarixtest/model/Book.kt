/*
 * A named book whose id is kept out of database writes by @get:Exclude.
 */
package com.mellador.tarixtest.model

import com.google.firebase.database.Exclude

data class Book(
    @get:Exclude
    var id: String? = null,
    var name: String? = null
)
