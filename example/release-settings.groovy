/*
 * Writes the Maven settings that releaseAllPrepareMaven installs with: what the original settings
 * file holds, when it exists (signing properties among them), and an active profile with a
 * repository of the given id at the staging directory. Runs on Groovy 2.4 and later.
 * Usage: groovy release-settings.groovy ORIGINAL_SETTINGS STAGING OUTPUT REPOSITORY_ID
 */
def (String original, String staging, String output, String id) = args
def parser = new XmlParser(false, false)
def settings = new File(original).isFile() ? parser.parse(new File(original)) : parser.parseText('<settings/>')
def profile = (settings.profiles[0] ?: settings.appendNode('profiles')).appendNode('profile')
profile.appendNode('id', id)
def repository = profile.appendNode('repositories').appendNode('repository')
repository.appendNode('id', id)
repository.appendNode('url', new File(staging).toURI().toString())
(settings.activeProfiles[0] ?: settings.appendNode('activeProfiles')).appendNode('activeProfile', id)
new File(output).withWriter('UTF-8') { new XmlNodePrinter(new PrintWriter(it)).print(settings) }
