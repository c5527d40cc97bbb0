/*
 * Deserializes objects whose stream names one fixed foreign class by substituting the local User
 * class descriptor. Descriptors for all other classes pass through unchanged.
 */
package com.garvotix.music.core.data.legacy

import com.garvotix.music.core.data.legacy.entity.User
import java.io.IOException
import java.io.InputStream
import java.io.ObjectInputStream
import java.io.ObjectStreamClass

class PrefsObjectInputStream
@Throws(IOException::class)
constructor(stream: InputStream) : ObjectInputStream(stream) {

    @Throws(IOException::class, ClassNotFoundException::class)
    override fun readClassDescriptor(): ObjectStreamClass {
        var resultClassDescriptor = super.readClassDescriptor()
        // The replacement descriptor comes from the current User class, so its fields and
        // serialVersionUID govern how the stored data is read.
        if (resultClassDescriptor.name == "kz.kcell.music.classes.User") {
            resultClassDescriptor = ObjectStreamClass.lookup(User::class.java)
        }
        return resultClassDescriptor
    }
}
