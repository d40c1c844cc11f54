/*
 * Hashes a file with the named MessageDigest algorithm, reading it in 64 KiB chunks rather than
 * all at once, and returns the digest as lowercase hex.
 */
package se.cynemex.gradle.plugin.release

import java.security.MessageDigest

class ReleaseChecksums {

  static String checksum(File file, String algorithm) {
    MessageDigest digest = MessageDigest.getInstance(algorithm)
    file.withInputStream { input ->
      byte[] buffer = new byte[65536]
      int count
      while ((count = input.read(buffer)) != -1) {
        digest.update(buffer, 0, count)
      }
    }
    digest.digest().encodeHex().toString()
  }
}
