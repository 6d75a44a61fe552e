/*
 * Keeps an l_2 privately as userMetadata and declares itself an a_2, adding no members.
 */
package crashreporting

import gb.a_2
import o9.l_2

class UserMetadataHolder(private val userMetadata: l_2) :
    a_2
