/*
 * Parses a PreferenceMap from a stream and rethrows malformed protobuf data as
 * CorruptionException, the type DataStore passes to a corruption handler.
 */
package app.datastore

import androidx.datastore.core.CorruptionException
import androidx.datastore.preferences.PreferencesProto.PreferenceMap
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException
import java.io.IOException
import java.io.InputStream

public class PreferencesSerializer {

    public companion object PreferencesProtoParser {
        @Throws(IOException::class)
        public fun parse(input: InputStream): PreferenceMap {
            // Only InvalidProtocolBufferException is converted; any other IOException from the
            // stream propagates unchanged.
            try {
                return PreferenceMap.parseFrom(input)
            } catch (exceptionMessage: InvalidProtocolBufferException) {
                throw CorruptionException("Unable to parse preferences proto.", exceptionMessage)
            }
        }
    }

}
