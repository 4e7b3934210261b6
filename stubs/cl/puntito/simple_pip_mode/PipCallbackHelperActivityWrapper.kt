// Stand-in for the simple_pip_mode plugin's activity wrapper (a Flutter plugin no registry serves):
// a FlutterActivity; the plugin's picture-in-picture callbacks are not reproduced.
package cl.puntito.simple_pip_mode

import io.flutter.embedding.android.FlutterActivity

open class PipCallbackHelperActivityWrapper : FlutterActivity()
