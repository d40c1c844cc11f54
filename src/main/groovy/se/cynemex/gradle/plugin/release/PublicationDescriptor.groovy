/*
 * Describes one candidate publication: where its POM lies, its coordinate, role and files, the
 * dependency edges that planning follows and the ones its POM publishes, and the reasons that
 * exclude it from a release. toMap gives the manifest entry that later tasks read.
 */
package se.cynemex.gradle.plugin.release

/** One candidate publication and the reasons, if any, that it is not released. */
class PublicationDescriptor {
  String projectPath
  String publication
  String pomFile
  ReleaseCoordinate coordinate
  String packaging
  String role
  boolean sourcesAndJavadocRequired
  List<Map> dependencies = []
  List<Map> publishedDependencies = []
  List<Map> publishedManagement = []
  List<String> files = []
  List<String> reasons = []

  Map toMap() {
    [groupId: coordinate.groupId, artifactId: coordinate.artifactId, version: coordinate.version,
     projectPath: projectPath, publication: publication, pomFile: pomFile, packaging: packaging,
     role: role, sourcesAndJavadocRequired: sourcesAndJavadocRequired, files: files,
     dependencies: dependencies, publishedDependencies: publishedDependencies,
     publishedManagement: publishedManagement, reasons: reasons]
  }
}
