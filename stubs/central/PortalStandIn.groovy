/*
 * Stands in for the Central Portal Publisher API and the Maven repository that it publishes to,
 * on localhost. It takes a bundle only with its one user's Bearer token, checks that every
 * artifact has its .asc, .md5 and .sha1 entries and that the checksums agree, and answers the
 * deployment FAILED with errors or PUBLISHED; a published bundle's files are then served under
 * /maven2. Start it with: groovy stubs/central/PortalStandIn.groovy PORT USER PASSWORD
 */
package central

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import java.security.MessageDigest
import java.util.zip.ZipInputStream

class PortalStandIn {
  final HttpServer server
  final String token
  final Map<String, Map> deployments = [:]
  final Map<String, byte[]> repository = [:]
  int uploads = 0

  PortalStandIn(int port, String userName, String password) {
    token = 'Bearer ' + "${userName}:${password}".getBytes('UTF-8').encodeBase64()
    server = HttpServer.create(new InetSocketAddress(InetAddress.loopbackAddress, port), 0)
    server.createContext('/api/v1/publisher/') { HttpExchange exchange -> handle(exchange) { portal(exchange) } }
    server.createContext('/maven2/') { HttpExchange exchange -> handle(exchange) { serve(exchange) } }
  }

  static void main(String[] args) {
    new PortalStandIn(args[0] as int, args[1], args[2]).start()
    println "Portal stand-in at http://localhost:${args[0]}/api/v1, repository at http://localhost:${args[0]}/maven2"
  }

  PortalStandIn start() {
    server.start()
    this
  }

  void stop() { server.stop(0) }

  private static void handle(HttpExchange exchange, Closure work) {
    try {
      work.call()
    } catch (Exception failure) {
      answer(exchange, 400, String.valueOf(failure.message))
    } finally { exchange.close() }
  }

  private static void answer(HttpExchange exchange, int status, String text) {
    byte[] body = text.getBytes('UTF-8')
    exchange.sendResponseHeaders(status, exchange.requestMethod == 'HEAD' ? -1 : body.length)
    if (exchange.requestMethod != 'HEAD') exchange.responseBody.write(body)
  }

  private portal(HttpExchange exchange) {
    if (exchange.requestHeaders.getFirst('Authorization') != token) return answer(exchange, 401, 'Unauthorized')
    String action = exchange.requestURI.path.substring('/api/v1/publisher/'.length())
    Map query = (exchange.requestURI.rawQuery ?: '').split('&').findAll().collectEntries { String pair ->
      pair.split('=', 2).collect { URLDecoder.decode(it, 'UTF-8') }
    }
    if (action == 'upload' && exchange.requestMethod == 'POST') {
      String id = UUID.randomUUID().toString()
      // The deployment's state is settled at upload and never changes: it goes straight to
      // PUBLISHED or FAILED, and any publishingType query parameter is ignored. The Central Portal
      // instead moves a deployment through validating states over time, and by default it stops at
      // VALIDATED until someone publishes it.
      deployments[id] = deploy(id, bundle(exchange))
      uploads++
      return answer(exchange, 201, id)
    }
    if (action == 'status' && exchange.requestMethod == 'POST') {
      Map deployment = deployments[query.id]
      return deployment ? answer(exchange, 200, JsonOutput.toJson(deployment)) : answer(exchange, 404, 'Unknown deployment')
    }
    if (action == 'published' && exchange.requestMethod == 'GET') {
      String prefix = "${query.namespace.replace('.', '/')}/${query.name}/${query.version}/"
      return answer(exchange, 200, JsonOutput.toJson([published: repository.keySet().any { it.startsWith(prefix) }]))
    }
    answer(exchange, 404, 'Not found')
  }

  /** The bytes of the multipart part named bundle; ISO-8859-1 keeps one character a byte. */
  private static byte[] bundle(HttpExchange exchange) {
    String boundary = (exchange.requestHeaders.getFirst('Content-Type') =~ /boundary=(.+)/)[0][1]
    byte[] body = exchange.requestBody.readAllBytes()
    String text = new String(body, 'ISO-8859-1')
    int part = text.indexOf('name="bundle"')
    if (part < 0) throw new IllegalArgumentException('No bundle part')
    int start = text.indexOf('\r\n\r\n', part) + 4
    Arrays.copyOfRange(body, start, text.indexOf("\r\n--${boundary}", start))
  }

  private Map deploy(String id, byte[] zip) {
    Map<String, byte[]> entries = [:]
    ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(zip))
    for (def entry = input.nextEntry; entry != null; entry = input.nextEntry) entries[entry.name] = input.readAllBytes()
    List<String> errors = entries ? [] : ['Empty bundle']
    // Only the .asc, .md5 and .sha1 companions and their MD5 and SHA-1 checksums are checked here.
    // The Central Portal also verifies the signatures themselves and requires POMs, sources and
    // javadoc.
    entries.keySet().findAll { !(it ==~ /.*\.(asc|md5|sha1)/) }.each { String path ->
      ['.asc', '.md5', '.sha1'].each { if (!entries.containsKey(path + it)) errors.add("Missing ${path}${it}".toString()) }
    }
    entries.each { String path, byte[] content ->
      [md5: 'MD5', sha1: 'SHA-1'].each { String suffix, String algorithm ->
        byte[] expected = entries[path + '.' + suffix]
        if (expected != null && new String(expected, 'UTF-8').trim() !=
            MessageDigest.getInstance(algorithm).digest(content).encodeHex().toString()) {
          errors.add("Checksum mismatch: ${path}.${suffix}".toString())
        }
      }
    }
    if (!errors) repository.putAll(entries)
    [deploymentId: id, deploymentState: errors ? 'FAILED' : 'PUBLISHED', errors: errors]
  }

  private serve(HttpExchange exchange) {
    byte[] content = repository[exchange.requestURI.path.substring('/maven2/'.length())]
    if (!(exchange.requestMethod in ['GET', 'HEAD'])) return answer(exchange, 405, 'Method not allowed')
    if (content == null) return answer(exchange, 404, 'Not found')
    exchange.sendResponseHeaders(200, exchange.requestMethod == 'HEAD' ? -1 : content.length)
    if (exchange.requestMethod != 'HEAD') exchange.responseBody.write(content)
  }
}
