/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher). The real library's
 * native code can't load on the JVM, so these classes keep the members greenDAO's encrypted
 * database calls and run them on Android's own SQLite, unencrypted.
 */
package net.sqlcipher;

/** The cursor type rawQuery returns. */
public interface Cursor extends android.database.Cursor {
}
