/*
 * Declares an empty class with no members or constructor parameters.
 */
package com.cylerex.translate.ocr

class CropHelper
