package vn.zalnono.update

import java.io.File
import java.security.MessageDigest
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Quy tắc địa chỉ cập nhật: thứ tự địa chỉ gốc và mirror, đường dẫn manifest
 * và apk, tên tệp, mirror được lưu, so mã băm SHA-256.
 */
object UpdateUrls {

    private const val MANIFEST = "manifest.json"

    /** Địa chỉ gốc trước, rồi các mirror đã lưu (mỗi dòng một địa chỉ); mỗi địa chỉ một lần. */
    fun bases(base: String, stored: String): List<String> =
        usableOnce(listOf(base) + stored.lines())

    /** [stamp] chống cache trung gian. */
    fun manifestUrl(base: String, path: String, stamp: Long) = "$base/$path/$MANIFEST?t=$stamp"

    fun apkUrl(base: String, path: String, file: String) = "$base/$path/$file"

    /** Chỉ giữ tên tệp, để đường dẫn tải không ra khỏi thư mục cập nhật. */
    fun fileName(raw: String): String {
        val name = raw.substringAfterLast('/').substringAfterLast('\\').trim()
        require(name.isNotEmpty() && name != "." && name != "..") { "Tên tệp cập nhật không hợp lệ: \"$raw\"" }
        return name
    }

    /** Mirror dùng được từ manifest, mỗi dòng một địa chỉ; "" nếu không có cái nào. */
    fun mirrorsToStore(mirrors: List<String>): String =
        usableOnce(mirrors).joinToString("\n")

    /** So mã băm dạng hex, không phân biệt hoa thường; manifest thiếu mã thì không khớp. */
    fun shaMatches(expected: String, actual: String): Boolean =
        expected.isNotBlank() && expected.trim().equals(actual.trim(), ignoreCase = true)

    fun sha256Hex(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.forEachBlock { buf, read -> md.update(buf, 0, read) }
        return hex(md.digest())
    }

    fun sha256Hex(bytes: ByteArray): String = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun usableOnce(urls: List<String>) = urls.map { it.trim().trimEnd('/') }.filter(::usable).distinct()

    /** https ở mọi nơi; http thường chỉ cho chính máy này (loopback). */
    private fun usable(url: String): Boolean {
        val u = url.toHttpUrlOrNull() ?: return false
        return u.isHttps || u.host == "localhost" || u.host == "::1" || u.host.startsWith("127.")
    }
}
