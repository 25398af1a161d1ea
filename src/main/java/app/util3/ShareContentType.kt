/*
 * Four kinds of shareable content: text, URL, thumbnail and file.
 */
package app.util3

enum class ShareContentType {
    TEXT, URL, THUMBNAIL, FILE
}
