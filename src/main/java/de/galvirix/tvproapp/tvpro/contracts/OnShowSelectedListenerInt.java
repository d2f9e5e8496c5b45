/*
 * Callback contract through which a selected TV show is handed to its listener.
 */
package de.galvirix.tvproapp.tvpro.contracts;

import de.galvirix.tvproapp.tvpro.model.TVShowBase;

public interface OnShowSelectedListenerInt
{
	void onShowItemSelected(TVShowBase tvShowSelected);
}
