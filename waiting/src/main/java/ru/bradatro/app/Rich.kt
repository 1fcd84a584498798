/*
 * Pairs styled AnnotatedString text with RichImg entries looked up by string key.
 */
package ru.bradatro.app

import androidx.compose.ui.text.AnnotatedString

class Rich(val text: AnnotatedString, val imgs: Map<String, ru.bradatro.app.RichImg>)
