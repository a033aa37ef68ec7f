package com.apptimize;

/**
 * A view value that stands for a drawable (an image that a visual change names).
 */
interface DrawableSource {
}
