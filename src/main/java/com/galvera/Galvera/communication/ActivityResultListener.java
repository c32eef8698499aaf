/*
 * Called by WebActivity.finish with its result code, result Intent and that Intent's extras.
 */
package com.galvera.Galvera.communication;

import android.content.Intent;
import android.os.Bundle;

public interface ActivityResultListener
{
	void onActivityResult(int resultCode, Intent data, Bundle extras);
}
