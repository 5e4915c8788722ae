/*
 * Kinds of item a sync can cover: four media categories plus the database.
 */
package pcloud.sync2;

public enum SyncItemKind {
	IMAGE,
	VIDEO,
	AUDIO,
	DOCUMENT,
	DB
}
