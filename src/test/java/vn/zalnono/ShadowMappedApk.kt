package vn.zalnono

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.ClassName
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

/**
 * The platform checks an apk's v2/v3 signature over memory-mapped file regions, which Robolectric's
 * sandbox cannot link (java.nio.DirectByteBuffer); this reads the same region with plain file I/O,
 * so the platform's own signature check runs on the phone's package parser path.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ShadowMappedApk {
    @RealObject
    lateinit var real: Any

    @Implementation
    fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fd = ReflectionHelpers.getField<FileDescriptor>(real, "mFd")
        val start = ReflectionHelpers.getField<Long>(real, "mFilePosition") + offset
        val buf = ByteBuffer.allocate(size)
        val channel = FileInputStream(fd).channel
        while (buf.hasRemaining()) if (channel.read(buf, start + buf.position()) < 0) break
        buf.flip()
        digester.javaClass.getMethod("consume", ByteBuffer::class.java)
            .apply { isAccessible = true }.invoke(digester, buf)
    }
}
