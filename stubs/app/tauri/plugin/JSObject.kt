/*
 * Stand-in for the Tauri runtime's JSObject, which no registry serves: a JSON object passed
 * between the page and a plugin.
 */
package app.tauri.plugin

import org.json.JSONObject

class JSObject(json: String = "{}") : JSONObject(json)
