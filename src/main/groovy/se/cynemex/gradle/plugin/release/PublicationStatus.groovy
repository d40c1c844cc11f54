/*
 * Decides whether a release coordinate is already published by fetching its POM from the Maven
 * repository and, when asked to or when the POM is absent, by querying the Portal published-status
 * endpoint with credentials. Both lookups go through one retrying GET helper that shares the
 * client, attempt count and credentials. A fixture file can be required before the Portal is
 * queried at all. Repository statuses other than 200 or 404, and Portal failures or malformed
 * answers, become IOExceptions rather than a false result.
 */
package se.cynemex.gradle.plugin.release

import groovy.json.JsonSlurper

import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Checks whether a release coordinate is already published, either in the Maven repository
 * or, when requested or required, through the Central Portal published-status endpoint.
 */
class PublicationStatus {
  String repositoryUrl = 'https://repo.maven.apache.org/maven2'
  String portalUrl = CentralPortalClient.CENTRAL_PORTAL_URL
  String userName
  String password
  /**
   * Total tries per request, including the first one.
   */
  int attempts = 3
  boolean requireFixture = false
  File fixtureFile
  HttpClient client = HttpClient.newBuilder()
      .connectTimeout(Duration.ofSeconds(15))
      .build()

  /**
   * A 404 falls through to the Portal even when checkBoth is false, so true can come from the
   * Portal alone; with checkBoth true a 200 still calls the Portal, which can throw despite the
   * repository hit.
   */
  boolean published(ReleaseCoordinate coordinate, boolean checkBoth = false) {
    coordinate.validate()
    int status = request(repositoryUrl + '/' + coordinate.path() + '/' + coordinate.artifactId +
        '-' + coordinate.version + '.pom', false).statusCode()
    // 404 means not in the repository; any other non-200 status is an availability error.
    if (status != 200 && status != 404) {
      throw new IOException("Repository availability returned HTTP $status for ${coordinate.key()}")
    }
    if (status == 200 && !checkBoth) {
      // Visible in the repository; the Portal is only consulted when both checks are requested.
      return true
    }
    boolean portal = portalPublished(coordinate)
    status == 200 || portal
  }

  boolean portalPublished(ReleaseCoordinate coordinate) {
      // The fixture must be a file whose namespacePolicy is groupId and whose published and absent
      // sample bodies report true and false, or the Portal is never queried.
      if (requireFixture) {
        if (!fixtureFile?.isFile()) {
          throw new IOException('Capture confirmed Portal fixtures before absence-based discovery/upload')
        }
        Map fixture = ReleaseManifest.read(fixtureFile)
        if (!(fixture.namespacePolicy == 'groupId' &&
            fixture.published?.body?.published == true &&
            fixture.absent?.body?.published == false)) {
          throw new IOException('Portal namespace/absence fixtures are not confirmed')
        }
      }
      if (!(userName && password)) {
        throw new IOException('Portal checks require sonatypeUsername and sonatypePassword')
      }
      // Each value is URL-encoded as UTF-8, giving for example
      // namespace=com.example&name=lib&version=1.0.
      String query = [namespace: coordinate.groupId, name: coordinate.artifactId,
        version: coordinate.version]
        .collect { String key, String value -> "${key}=${URLEncoder.encode(value, 'UTF-8')}" }
        .join('&')
      def response = request(portalUrl + '/publisher/published?' + query, true)
      if (response.statusCode() != 200) {
        throw new IOException("Portal published-status returned HTTP ${response.statusCode()} for ${coordinate.key()}")
      }
      def body = null
      try {
        body = new JsonSlurper().parseText(response.body())
      } catch (Exception ignored) {
        throw new IOException('Portal published-status returned invalid JSON')
      }
      // Only a JSON object with a real Boolean published field is accepted; a string "true" or a
      // missing field throws.
      if (!(body instanceof Map) || !(body.published instanceof Boolean)) {
        throw new IOException('Portal published-status requires a boolean published field')
      }
      body.published
  }

  private HttpResponse<String> request(String url, boolean authenticated) {
    // With attempts at zero or below the loop never runs and the final exception is thrown.
    for (int attempt = 1; attempt <= attempts; attempt++) {
      def builder = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET()
      if (authenticated) {
        // The token is the Base64 of userName:password, sent as a Bearer header.
        String credential = Base64.encoder.encodeToString("${userName}:${password}".getBytes('UTF-8'))
        builder.header('Authorization', 'Bearer ' + credential)
      }
      try {
        def response = client.send(builder.build(), HttpResponse.BodyHandlers.ofString())
        // Retry only on rate limiting and transient server errors, unless this was the last attempt
        if (!(response.statusCode() in [429, 500, 502, 503, 504]) || attempt == attempts) {
          return response
        }
      } catch (IOException failure) {
        if (attempt == attempts) {
          throw new IOException('Availability request failed after bounded retries', failure)
        }
      }
      // Backoff grows linearly, for example 250 ms after the first attempt and 500 ms after the
      // second.
      Thread.sleep(250L * attempt)
    }
    throw new IOException('Availability request failed')
  }
}
