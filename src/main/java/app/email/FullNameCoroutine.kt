/*
 * Returns the stored full_name user string, or null when DashboardDatabase yields no instance.
 */
package app.email

import app.dashboard.db.DashboardDatabase

fun fullNameCoroutine(fragmentProfile: ProfileFragment): String?
{
    val databaseClient = DashboardDatabase.getInstance(fragmentProfile.requireContext())

    return databaseClient?.getUserString("full_name")
}
