/*
 * Carries one bundle through the Central Portal as a single deployment. submit refuses a
 * coordinate that is already published, uploads the bundle and records the deployment id with
 * the manifest. resume polls that deployment until it is published, then waits until the
 * caller's check finds the release available; both waits are bounded, and the state reached is
 * written into the record.
 */
package se.cynemex.gradle.plugin.release

class CombinedDeployment {
  /** Checks per wait, and the pause between two of them: thirty minutes in all. */
  static int attempts = 180
  static long pauseMillis = 10_000L

  static Map submit(File record, File bundle, Map manifest, PublicationStatus status, CentralPortalClient client) {
    manifest.selected.each { Map p ->
      def coordinate = new ReleaseCoordinate(p.groupId, p.artifactId, p.version)
      if (status.published(coordinate, true)) {
        throw new IllegalStateException("Already published, nothing submitted: ${coordinate.key()}")
      }
    }
    Map result = [deploymentId: client.upload(bundle), state: 'SUBMITTED', manifest: manifest]
    ReleaseManifest.write(record, result)
    result
  }

  static Map resume(File record, String id, CentralPortalClient client, Closure<Boolean> available) {
    Map result = ReleaseManifest.read(record)
    if (result.deploymentId != id) {
      throw new IllegalStateException("Deployment ${id} is not the one recorded in ${record.name}")
    }
    await("Deployment ${id} was not published in time") {
      Map status = client.status(id)
      if (status.deploymentState == 'FAILED') {
        throw new IllegalStateException("Deployment ${id} failed: ${status.errors}")
      }
      status.deploymentState == 'PUBLISHED'
    }
    result.state = 'PUBLISHED'
    ReleaseManifest.write(record, result)
    await("Deployment ${id} is published but not available in time") { available.call(result.manifest) }
    result.state = 'AVAILABLE'
    ReleaseManifest.write(record, result)
    result
  }

  private static void await(String timeout, Closure<Boolean> done) {
    for (int attempt = 1; attempt <= attempts; attempt++) {
      if (done.call()) return
      if (attempt < attempts) Thread.sleep(pauseMillis)
    }
    throw new IllegalStateException(timeout)
  }
}
