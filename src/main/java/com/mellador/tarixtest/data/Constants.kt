/*
 * Shared constants: BOOKS, CHAPTERS and QUESTIONS name the Realtime Database nodes that the admin
 * view models write to, and PHOTOS lists drawable resources in a fixed order.
 */
package com.mellador.tarixtest.data

import com.mellador.tarixtest.R

val PHOTOS = listOf(
    R.drawable.class_6_,
    R.drawable.class_7_uz,
    R.drawable.class_7,
    R.drawable.class_8_uz,
    R.drawable.class_8
)

const val USERS = "Users"
const val BOOKS = "Books"
const val CHAPTERS = "Chapters"
const val QUESTIONS = "Questions"
const val MESSAGE = "Messages"
const val ADMIN = "Admin"
const val SECTIONS = "Sections"
const val EDUCENTER = "EduCenter"
const val VERSION = "Version"

const val DBNAME = "Database"
