package com.draravik.signage

/** How a picture or video fills its zone: cropped to cover it, or letterboxed to show it whole. */
enum class FitMode { CROP_TO_FILL, LETTERBOX }
