/*
 * Holds an admin's phone; the default gives a no-argument constructor.
 */
package com.mellador.tarixtest.model

class Admin(var phone: String? = null)
