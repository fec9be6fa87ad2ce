/*
 * Wraps a Context; MainActivity builds one from itself for sign-in.
 */
package app.scope

import android.content.Context

class ActivityScope(val context: Context)
