/*
 * The rules that the release tasks rest on: ReleasePlanner's exclusions, ReleasePom's property
 * resolution and comparison, and PublicationStatus's retries and its fixture and credential checks.
 */
package se.cynemex.gradle.plugin.release

import static ReleaseTestSupport.*

import com.sun.net.httpserver.HttpServer
import org.junit.Test

class ReleaseRulesTest {

  /**
   * The map constructor takes the coordinate plus any extra properties, such as role or the
   * dependency lists.
   */
  static PublicationDescriptor candidate(String artifactId, String version, Map properties = [:]) {
    new PublicationDescriptor([coordinate: new ReleaseCoordinate('se.cynemex.test', artifactId, version)] + properties)
  }

  /**
   * A compile-scope edge whose origin appears at the end of the planner's reason texts.
   */
  static Map edge(String artifactId, String version) {
    [groupId: 'se.cynemex.test', artifactId: artifactId, version: version, scope: 'compile', origin: 'pom.dependencies']
  }

  @Test
  void plannerExcludesSnapshotsReleasedUnavailableAndMismatchedBomPins() {
    def core = candidate('core', '1.0')
    def snapshot = candidate('snapshot', '1.0-SNAPSHOT')
    def usesSnapshot = candidate('uses', '1.0', [publishedDependencies: [edge('x', '2.0-SNAPSHOT')]])
    def old = candidate('old', '1.0')
    def app = candidate('app', '1.0', [dependencies: [edge('missing', '1.0')]])
    def web = candidate('web', '1.0', [dependencies: [edge('app', '1.0')]])
    // bom pins core 0.9 while core 1.0 is selected.
    def bom = candidate('bom', '1.0', [role: 'bom', dependencies: [edge('core', '0.9')]])
    def platform = candidate('platform', '1.0', [dependencies: [edge('bom', '1.0')]])
    // core 0.9 is released, so bom's pin is available and only the mismatch is left as its reason.
    Set released = ['se.cynemex.test:old:1.0', 'se.cynemex.test:core:0.9']
    // Only core survives: snapshot by its own version, usesSnapshot by a published SNAPSHOT edge,
    // old as released, app by an edge to a non-candidate, web because app is out, bom by the pin
    // mismatch, and platform because bom is out.
    assert ReleasePlanner.select([core, snapshot, usesSnapshot, old, app, web, bom, platform],
        { ReleaseCoordinate c -> c.key() in released }, []) == [core]
    assert snapshot.reasons == ['SNAPSHOT version']
    assert usesSnapshot.reasons == ['SNAPSHOT dependency: se.cynemex.test:x:2.0-SNAPSHOT (pom.dependencies)']
    assert old.reasons == ['Already released']
    assert app.reasons == ['Unavailable dependency: se.cynemex.test:missing:1.0 (pom.dependencies)']
    assert web.reasons == ['Unavailable dependency: se.cynemex.test:app:1.0 (pom.dependencies)']
    assert bom.reasons == ['Selected module/BOM pin mismatch: core:0.9 versus 1.0']
    assert platform.reasons == ['Unavailable dependency after BOM exclusion: se.cynemex.test:bom:1.0 (pom.dependencies)']
  }

  @Test
  void pomResolvesPropertiesAndManagedVersions() {
    // base 1 makes dep.version 1.5, project.groupId resolves to the POM's own group, managed takes
    // 2.0 from the management map, and ${inherited} takes 3 from the given properties.
    File file = write(new File(temporaryDirectory(), 'pom.xml'), pom('lib', 'jar', '''
      <properties><base>1</base><dep.version>${base}.5</dep.version></properties><dependencies>
      <dependency><groupId>${project.groupId}</groupId><artifactId>core</artifactId><version>${dep.version}</version></dependency>
      <dependency><groupId>org.x</groupId><artifactId>managed</artifactId></dependency>
      <dependency><groupId>org.x</groupId><artifactId>tool</artifactId><version>${inherited}</version></dependency></dependencies>'''))
    Map parsed = ReleasePom.read(file, [inherited: '3'], ['org.x:managed': '2.0'])
    // Read without the inherited map, the POM fails on the one expression nothing resolves.
    assert parsed.dependencies.collect { "${it.groupId}:${it.artifactId}:${it.version}".toString() } ==
        ['se.cynemex.test:core:1.5', 'org.x:managed:2.0', 'org.x:tool:3']
    assert failure(IllegalArgumentException) { ReleasePom.read(file) } == 'Unresolved POM expression in pom.xml: ${inherited}'
  }

  @Test
  void pomComparisonAcceptsOnlyTheManifestsCoordinatesAndDependencies() {
    File file = write(new File(temporaryDirectory(), 'lib-1.0.pom'), pom('lib', 'jar',
        '<dependencies><dependency><groupId>org.x</groupId><artifactId>core</artifactId><version>1.5</version></dependency></dependencies>'))
    // The expected manifest entry, in which the POM's dependency without scope or type is written
    // as compile and jar.
    Closure expected = { String packaging, String version ->
      [groupId: 'se.cynemex.test', artifactId: 'lib', version: '1.0', packaging: packaging, publishedManagement: [],
       publishedDependencies: [[groupId: 'org.x', artifactId: 'core', version: version, scope: 'compile', type: 'jar']]]
    }
    ReleasePom.compare(file, expected('jar', '1.5'))
    // An empty expected version is accepted as well as the exact one.
    ReleasePom.compare(file, expected('jar', ''))
    // A different version or packaging is refused, each with its own message.
    assert failure(IllegalArgumentException) { ReleasePom.compare(file, expected('jar', '1.6')) } ==
        'Published dependencies differ from manifest'
    assert failure(IllegalArgumentException) { ReleasePom.compare(file, expected('pom', '1.5')) } ==
        'Published POM packaging differs from manifest'
  }

  @Test
  void publicationStatusRetriesTransientAnswersAndChecksFixtureAndCredentials() {
    // The server answers each request with the next status in the list, and with 404 once the list
    // is empty.
    List<Integer> answers = [503, 429, 200]
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, 0), 0)
    server.createContext('/') { exchange ->
      exchange.sendResponseHeaders(answers ? answers.remove(0) : 404, -1)
      exchange.close()
    }
    server.start()
    try {
      def status = new PublicationStatus(repositoryUrl: "http://localhost:${server.address.port}/maven2")
      def coordinate = new ReleaseCoordinate('se.cynemex.test', 'lib', '1.0')
      // Two transient answers, 503 then 429, are retried until the 200, which uses up the list.
      assert status.published(coordinate) && answers.empty
      answers.addAll([503, 503, 503])
      // Three 503s in a row end in an IOException naming the status and the coordinate.
      assert failure(IOException) { status.published(coordinate) } ==
          'Repository availability returned HTTP 503 for se.cynemex.test:lib:1.0'
      status.requireFixture = true
      // requireFixture with no fixture file fails before any request.
      assert failure(IOException) { status.published(coordinate) }.startsWith('Capture confirmed Portal fixtures')
      status.fixtureFile = write(new File(temporaryDirectory(), 'fixture.json'), '{"namespacePolicy": "artifactId"}')
      assert failure(IOException) { status.published(coordinate) } == 'Portal namespace/absence fixtures are not confirmed'
      // A confirmed fixture then needs credentials, which this status does not have.
      status.fixtureFile = new File('example/portal-fixture.json')
      assert failure(IOException) { status.published(coordinate) } ==
          'Portal checks require sonatypeUsername and sonatypePassword'
    } finally { server.stop(0) }
  }
}
