/*
 * Checks a POM for the metadata that Central requires of every published component: name,
 * description, url, a license with a name, a developer, and scm with a url. Each missing or
 * empty piece adds one message naming the coordinate.
 */
package se.cynemex.gradle.plugin.release

import groovy.xml.XmlSlurper

class BundleValidator {

  static void validatePomMetadata(String pomXml, String key, List errors) {
    def pom = new XmlSlurper().parseText(pomXml)
    Map<String, Boolean> present = [
      'name': pom.name.text().trim() as boolean,
      'description': pom.description.text().trim() as boolean,
      'url': pom.url.text().trim() as boolean,
      'license name': pom.licenses.license.any { it.name.text().trim() },
      'developer': pom.developers.developer.size() > 0,
      'scm url': pom.scm.url.text().trim() as boolean]
    present.each { String piece, Boolean found ->
      if (!found) errors.add("POM of ${key} lacks required ${piece}".toString())
    }
  }
}
