/*
 * Lets a host activity give attached fragments its Database.
 */
package it.rentadex.ediary.fragments;

import it.rentadex.ediary.database.Database;

public interface FragmentInteractionListener {

	Database getActivityDatabase();
}
