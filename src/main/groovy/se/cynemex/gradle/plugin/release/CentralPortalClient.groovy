/*
 * Talks to the Central Portal Publisher API with a Bearer token made from the user name and
 * password: uploads a bundle for automatic publishing and reads a deployment's status. Any answer
 * outside 2xx becomes an IOException with its status code.
 */
package se.cynemex.gradle.plugin.release

import groovy.json.JsonSlurper
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.gradle.api.logging.Logger

/** Uploads bundles to, and reads deployment states from, the Central Portal. */
class CentralPortalClient {
  static final String CENTRAL_PORTAL_URL = 'https://central.sonatype.com/api/v1'

  final Logger logger
  final String portalUrl
  private final String token
  HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build()

  CentralPortalClient(Logger logger, String portalUrl, String userName, String password) {
    this.logger = logger
    this.portalUrl = portalUrl
    this.token = Base64.encoder.encodeToString("${userName}:${password}".getBytes('UTF-8'))
  }

  /** Uploads the bundle as the multipart part "bundle" and answers the new deployment id. */
  String upload(File bundle) {
    String boundary = 'release-' + UUID.randomUUID()
    byte[] head = ("--${boundary}\r\nContent-Disposition: form-data; name=\"bundle\"; filename=\"${bundle.name}\"\r\n" +
        "Content-Type: application/octet-stream\r\n\r\n").getBytes('UTF-8')
    byte[] tail = "\r\n--${boundary}--\r\n".getBytes('UTF-8')
    logger.lifecycle("Submitting ${bundle.name} to ${portalUrl}")
    send(HttpRequest.newBuilder(URI.create("${portalUrl}/publisher/upload?publishingType=AUTOMATIC"))
        .header('Content-Type', "multipart/form-data; boundary=${boundary}")
        .POST(HttpRequest.BodyPublishers.ofByteArrays([head, bundle.bytes, tail]))).trim()
  }

  /** Answers the deployment's status as parsed JSON: deploymentId, deploymentState and errors. */
  Map status(String id) {
    new JsonSlurper().parseText(send(HttpRequest.newBuilder(
        URI.create("${portalUrl}/publisher/status?id=${URLEncoder.encode(id, 'UTF-8')}"))
        .POST(HttpRequest.BodyPublishers.noBody()))) as Map
  }

  private String send(HttpRequest.Builder builder) {
    def response = client.send(builder.header('Authorization', 'Bearer ' + token)
        .timeout(Duration.ofMinutes(5)).build(), HttpResponse.BodyHandlers.ofString())
    if (response.statusCode() < 200 || response.statusCode() > 299) {
      throw new IOException("Central Portal returned HTTP ${response.statusCode()}: ${response.body()}")
    }
    response.body()
  }
}
