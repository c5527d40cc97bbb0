// Stand-in for Firebase ktx (com.google.firebase.ktx.Firebase, from firebase-common-ktx): not served by any
// registry reachable here. Written from this app's callers: only the receiver of the remoteConfig extension.
package com.google.firebase.ktx

object Firebase
