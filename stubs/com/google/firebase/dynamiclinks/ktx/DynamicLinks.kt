// Stand-in for firebase-dynamic-links-ktx, which no registry here serves: the one extension that
// SubApp calls, handing on to the served FirebaseDynamicLinks.
package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

/** The FirebaseDynamicLinks instance of the default FirebaseApp. */
val Firebase.dynamicLinks: FirebaseDynamicLinks
    get() = FirebaseDynamicLinks.getInstance()
