/*
 * An IOException for image decoding failures, built from either a message or an underlying cause.
 */
package image

import java.io.IOException

class ImageDecodeException : IOException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
