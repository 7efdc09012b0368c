/*
 * Gson type token that carries the full ImagePositionOnCanvas type for deserialization.
 */
package de.qualelin.docsrv.ui.forms

import com.google.gson.reflect.TypeToken

    class ImagePositionOnCanvasToken : TypeToken<ImagePositionOnCanvas>()
