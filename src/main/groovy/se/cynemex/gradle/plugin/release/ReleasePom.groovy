/*
 * Reads a self-contained Maven POM into a plain map of coordinates, properties and dependency
 * lists, and checks a published POM against an expected manifest map. read resolves ${...}
 * property references and fills missing dependency versions from a managed-version map keyed
 * groupId:artifactId. compare calls read with no inherited or managed values and throws
 * IllegalArgumentException at the first difference.
 */
package se.cynemex.gradle.plugin.release

import groovy.xml.XmlSlurper

class ReleasePom {

  static Map read(File file, Map<String, String> inherited = [:], Map<String, String> managed = [:]) {
    def pom = new XmlSlurper().parse(file)
    if (pom.parent.size()) {
      throw new IllegalArgumentException("Parent POM inheritance is not supported for ${file.name}; provide a self-contained POM")
    }
    // Inherited values are copied first so the POM's own properties override them; project.version
    // and project.groupId are stored as raw text and resolved only when looked up.
    Map properties = new LinkedHashMap(inherited)
    pom.properties.children().each { properties[it.name().toString()] = it.text() }
    properties['project.version'] = pom.version.text()
    properties['project.groupId'] = pom.groupId.text()
    Closure resolve = { String value ->
      String result = value
      // Substitute ${...} expressions repeatedly so nested references resolve, at most 20 passes
      20.times {
        // A key with no value, or an empty value, keeps its ${key} text, so it ends in the
        // exception below.
        result = result.replaceAll(/\$\{([^}]+)\}/) { full, key -> properties[key] ?: full }
      }
      if (result.contains('${')) {
        throw new IllegalArgumentException("Unresolved POM expression in ${file.name}: ${value}")
      }
      result
    }
    Closure deps = { nodes, String origin -> nodes.collect { node ->
        String groupId = resolve(node.groupId.text())
        String artifactId = resolve(node.artifactId.text())
        // The managed lookup uses the already resolved coordinates, e.g. key org.x:lib; with
        // neither a declared nor a managed version the version becomes an empty string.
        String version = resolve(node.version.text() ?: managed["${groupId}:${artifactId}".toString()] ?: '')
        ['groupId': groupId, 'artifactId': artifactId, 'version': version,
         'scope': resolve(node.scope.text() ?: 'compile'), 'type': resolve(node.type.text() ?: 'jar'),
         'classifier': resolve(node.classifier.text()), 'origin': origin]
      }
    }
    ['groupId': resolve(pom.groupId.text()), 'artifactId': resolve(pom.artifactId.text()),
     'version': resolve(pom.version.text()), 'packaging': resolve(pom.packaging.text() ?: 'jar'),
     'properties': properties,
     'dependencies': deps(pom.dependencies.dependency, 'pom.dependencies'),
     'management': deps(pom.dependencyManagement.dependencies.dependency, 'pom.dependencyManagement')]
  }

  static void compare(File pom, Map expected) {
    Map actual = read(pom)
    ['groupId', 'artifactId', 'version', 'packaging'].each { String key ->
      if (actual[key] != expected[key]) {
        throw new IllegalArgumentException("Published POM ${key} differs from manifest")
      }
    }
    // Missing fields become empty, so a jar with no classifier gives a:b:1:compile:jar: with a
    // trailing colon.
    def signature = { Map edge ->
      ['groupId', 'artifactId', 'version', 'scope', 'type', 'classifier']
          .collect { edge[it] ?: '' }.join(':')
    }
    // Each expected dependency consumes one matching published entry, so duplicates must occur
    // equally often and any leftover entry fails the check.
    List unmatched = new ArrayList(actual.dependencies)
    boolean dependenciesMatch = expected.publishedDependencies.every { Map edge ->
      int index = unmatched.findIndexOf { Map published ->
        if (edge.version) return signature(published) == signature(edge)
        // Without an expected version, any valid non-snapshot release version matches
        if (signature(published + ['version': '']) != signature(edge)) return false
        try {
          new ReleaseCoordinate(published.groupId, published.artifactId, published.version).validate()
        }
        catch (IllegalArgumentException ignored) {
          return false
        }
        !published.version.endsWith('-SNAPSHOT')
      }
      if (index < 0) return false
      unmatched.remove(index)
      true
    }
    if (!dependenciesMatch || !unmatched.empty) {
      throw new IllegalArgumentException('Published dependencies differ from manifest')
    }
    // Management is compared as sorted signature lists, so order is ignored, and only when the
    // manifest supplies it.
    if (expected.containsKey('publishedManagement') &&
        actual.management.collect(signature).sort() != expected.publishedManagement.collect(signature).sort()) {
      throw new IllegalArgumentException('Published dependency management differs from manifest')
    }
  }
}
