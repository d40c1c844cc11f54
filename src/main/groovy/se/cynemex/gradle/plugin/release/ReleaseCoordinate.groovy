/*
 * Holds a group, artifact and version triple, renders it as a slash-separated repository path or a
 * colon-joined key, and rejects dynamic or unsafe values.
 */
package se.cynemex.gradle.plugin.release

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

@EqualsAndHashCode
@ToString
class ReleaseCoordinate implements Serializable {
  String groupId
  String artifactId
  String version

  ReleaseCoordinate(String groupId = null, String artifactId = null, String version = null) {
    this.groupId = groupId
    this.artifactId = artifactId
    this.version = version
  }

  /**
   * Dots become slashes only in groupId, so (a.b, x, 1.0) gives a/b/x/1.0.
   */
  String path() {
    "${groupId.replace('.', '/')}/${artifactId}/${version}"
  }

  String key() {
    "${groupId}:${artifactId}:${version}"
  }

  void validate() {
    // Checked apart because the pattern below would accept '1.+' and the latest keywords.
    if (version?.endsWith('+') || version in ['latest.release', 'latest.integration']) {
      throw new IllegalArgumentException('Dynamic versions cannot be released')
    }
    [groupId, artifactId, version].each { String value ->
      if (!value || !(value ==~ /[A-Za-z0-9_][A-Za-z0-9_.+-]*/) || value.contains('..')) {
        throw new IllegalArgumentException('Release coordinates must contain exact, safe versions and names')
      }
    }
  }
}
