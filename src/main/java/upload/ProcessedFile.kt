/*
 * Carries one image's name, MIME type and Base64 contents, ready to be injected into the page.
 */
package upload

data class ProcessedFile(
    val fileName: String,
    val mimeType: String,
    val base64: String,
) {
    override fun toString(): String = "Processed(fileName=$fileName, mimeType=$mimeType, base64=$base64)"
}
