/*
 * Callbacks through which a tag key, a text or a PendingIntent is passed to an implementer.
 */
package app.listeners;

import android.app.PendingIntent;

public interface ActionListener {
	public void dispatchTag( String argKey );
	public void dispatchText( String argText );
	public void dispatchIntent( PendingIntent argIntent );
}
