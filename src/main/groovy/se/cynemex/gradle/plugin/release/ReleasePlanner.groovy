/*
 * Chooses which candidate publications can be released now, recording each excluded candidate's
 * reasons in its own reasons list. A first pass checks published dependency edges and each
 * candidate's own coordinate. It also asks the cached released lookup whether the candidate
 * already exists. Repeated passes then drop candidates whose release dependencies are neither
 * selected nor released. BOMs whose pins contradict a selected module are excluded, and the
 * availability pass runs again. Pins that differ from excluded modules only add warnings, and
 * candidates with no reasons are returned.
 */
package se.cynemex.gradle.plugin.release

/** Selection policy; availability is supplied by the injected {@code released} closure. */
class ReleasePlanner {
  static List<PublicationDescriptor> select(List<PublicationDescriptor> candidates,
      Closure<Boolean> released, List<String> warnings = []) {
    Map availability = [:]
    // caches the released lookup per coordinate key
    def lookup = { ReleaseCoordinate c ->
      availability.computeIfAbsent(c.key()) { released.call(c) }
    }
    candidates.each { PublicationDescriptor p ->
      (p.publishedDependencies + p.publishedManagement).findAll {
        // Edges with test or system scope, or without a version, are ignored.
        !(it.scope in ['test', 'system']) && it.version
      }.each { Map edge ->
        def dependency = new ReleaseCoordinate(edge.groupId, edge.artifactId, edge.version)
        try {
          dependency.validate()
        } catch (IllegalArgumentException invalid) {
          p.reasons.add("Invalid published dependency: ${dependency.key()}: ${invalid.message}")
          // This return ends only the current edge's closure, so the candidate's remaining edges
          // are still checked.
          return
        }
        if (dependency.version.endsWith('-SNAPSHOT')) {
          p.reasons.add("SNAPSHOT dependency: ${dependency.key()} (${edge.origin})")
        }
      }
      // This call is not wrapped in a try, so an exception here aborts the whole selection.
      p.coordinate.validate()
      // Returning from the closure skips the released lookup for snapshot candidates.
      if (p.coordinate.version.endsWith('-SNAPSHOT')) return p.reasons.add('SNAPSHOT version')
      if (lookup(p.coordinate)) return p.reasons.add('Already released')
    }
    // exclude candidates whose dependencies are neither selected nor already released, until stable
    boolean changed = true
    // Each exclusion can make dependents unavailable. For example, if A needs B and B needs
    // unreleased C, round one drops B, round two drops A, and round three changes nothing.
    while (changed) {
      changed = false
      def selected = candidates.findAll { it.reasons.empty }
      // The keys are fixed for the round, so exclusions made during it are only seen next round.
      Set keys = selected.collect { it.coordinate.key() } as Set
      selected.each { PublicationDescriptor p ->
        p.dependencies.each { Map<String, String> edge ->
          def dependency = new ReleaseCoordinate(edge.groupId, edge.artifactId, edge.version)
          try {
            dependency.validate()
          } catch (IllegalArgumentException invalid) {
            p.reasons.add("Invalid release dependency: ${dependency.key()} (${edge.origin}): ${invalid.message}")
            changed = true
            return
          }
          String reason = dependency.version.endsWith('-SNAPSHOT') ? 'SNAPSHOT dependency' :
              (!keys.contains(dependency.key()) && !lookup(dependency)) ? 'Unavailable dependency' : null
          if (reason) {
            p.reasons.add("${reason}: ${dependency.key()} (${edge.origin})")
            changed = true
          }
        }
      }
    }
    def selectedBeforeDrift = candidates.findAll { it.reasons.empty }
    // BOMs are compared against the selection as it stands before any BOM is excluded.
    selectedBeforeDrift.findAll { it.role == 'bom' }.each { PublicationDescriptor bom ->
      bom.dependencies.each { Map<String, String> edge ->
        def module = selectedBeforeDrift.find { it.coordinate.groupId == edge.groupId && it.coordinate.artifactId == edge.artifactId }
        if (module && module.coordinate.version != edge.version) return bom.reasons.add("Selected module/BOM pin mismatch: ${edge.artifactId}:${edge.version} versus ${module.coordinate.version}")
      }
    }
    // excluding BOMs may leave other candidates with unavailable dependencies
    changed = true
    while (changed) {
      changed = false
      Set keys = candidates.findAll { it.reasons.empty }.collect { it.coordinate.key() } as Set
      candidates.findAll { it.reasons.empty }.each { PublicationDescriptor p ->
        p.dependencies.each { Map<String, String> edge ->
          def dependency = new ReleaseCoordinate(edge.groupId, edge.artifactId, edge.version)
          // The invalid and snapshot checks are not repeated, because the edges of still-selected
          // candidates already passed them.
          if (!keys.contains(dependency.key()) && !lookup(dependency)) {
            p.reasons.add("Unavailable dependency after BOM exclusion: ${dependency.key()} (${edge.origin})")
            changed = true
          }
        }
      }
    }
    candidates.findAll { it.role == 'bom' }.each { PublicationDescriptor bom ->
      bom.dependencies.each { Map<String, String> edge ->
        def module = candidates.find {
          it.coordinate.artifactId == edge.artifactId && it.coordinate.groupId == edge.groupId
        }
        // Only modules that ended up excluded produce warnings. The default warnings list is
        // discarded, so callers must pass one to read them.
        if (module && module.coordinate.version != edge.version && !module.reasons.empty) {
          return warnings.add("BOM pin ${edge.artifactId}:${edge.version} differs from unselected module ${module.coordinate.version}")
        }
      }
    }
    candidates.findAll { it.reasons.empty }
  }
}
