/*
 * Deletes a character by packing all its save files, including its timestamped folders under
 * backup, into a UTC-stamped zip in a Geloescht folder, checking the zip's entry sizes against the
 * originals and only then deleting them. Archives younger than three days are listed with the
 * header read from their .d2s entry, older ones are listed as expired, and moveToDeleted relocates
 * a file with a copy fallback. restoreFromZip unpacks an archive back into the save folder,
 * refusing conflicting files and removing what it wrote if a later step fails.
 * collectCharacterFiles puts the .d2s first, which deleteCharacter checks and restoreFromZip
 * relies on when it writes the first entry last; the two share the class lock and the static
 * maxDeleteCount.
 */
package com.caltania.diablo2;

import app.archive.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

 abstract class SessionModel
{
    /* Name einer Sicherung: Charakter-yyyyMMdd-HHmmss.zip (UTC). */
    private static final Pattern archivePattern =
            Pattern.compile( "(.+)-(\\d{8}-\\d{6})\\.zip" );

     static boolean isCharacterFile( String name, String character )
    {
        // Matching ignores case, and the prefix includes the dot, so for character Hero the file
        // hero2.d2s is not taken. Hero.MA0.unterbrochen-7 gives rest "ma0.unterbrochen-7", which
        // is cut to "ma0" and matches ma[0-9].
        String n = name.toLowerCase( Locale.ROOT );
        String prefix = character.toLowerCase( Locale.ROOT ) + ".";
        if ( !n.startsWith( prefix ) )
        {
            return false;
        }
        String rest = n.substring( prefix.length() );
        /* Halb geschriebene Dateien (.unterbrochen-...) gehoeren mit dazu. */
        int halfWritten = rest.indexOf( ".unterbrochen-" );
        if ( halfWritten > 0 )
        {
            rest = rest.substring( 0, halfWritten );
        }
        return rest.equals( "d2s" ) || rest.equals( "key" ) || rest.equals( "map" )
                || rest.equals( "d2x" ) || rest.equals( "d2~" )
                || rest.matches( "ma[0-9]" );
    }

     static boolean isTimestampedBackup( String name, String character )
    {
        String n = name.toLowerCase( Locale.ROOT );
        String prefix = character.toLowerCase( Locale.ROOT ) + "_";
        // Accepts the character name, an underscore, then exactly eight digits, an underscore and
        // six digits, all compared without case.
        return n.startsWith( prefix ) && n.substring( prefix.length() )
                .matches( "\\d{8}_\\d{6}" );
    }

    /** Fehler beim Sichern oder Wiederherstellen eines Charakters. */
     static final class BackupException extends IOException
    {
         enum BackupReason
        {NO_CHARACTER, BACKUP, COLLISION, BROKEN}

         /**
          * Lets callers branch on the kind of failure; the message is the reason name, followed by
          * ": detail" when a detail is given.
          */
         final BackupReason reason;

        BackupException( BackupReason reason, String detail )
        {
            super( reason
                    + ( detail != null ? ": " + detail : "" ) );
            this.reason = reason;
        }
    }

    /** Prueft, ob die Zip jede Datei in voller Groesse enthaelt. */
    private static void verifyZipSizes( File file, Map originals )
            throws IOException
    {
        // Counts the decompressed bytes of every entry except the times list and keys them by
        // entry name; a duplicate name keeps only its last size.
        Map found = new LinkedHashMap();
        try ( ZipInputStream zin = new ZipInputStream(
                new FileInputStream( file ) ) )
        {
            byte[] buffer = new byte[8192];
            for ( ZipEntry entry; ( entry = zin.getNextEntry() ) != null; )
            {
                if ( entry.getName().equals( "d2android-zeiten.txt" ) )
                {
                    continue;
                }
                long size = 0;
                for ( int n; ( n = zin.read( buffer ) ) > 0; )
                {
                    size += n;
                }
                found.put( entry.getName(), Long.valueOf( size ) );
            }
        }
        // Requires the same count and, for each name, the same length as the file on disk now, so
        // a file that changed after packing also fails with BACKUP.
        if ( found.size() != originals.size() )
        {
            throw new BackupException( BackupException.BackupReason.BACKUP,
                    "count" );
        }
        for ( Iterator it = originals.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry e = ( Map.Entry ) it.next();
            Long size = ( Long ) found.get( ( String ) e.getKey() );
            if ( size == null || size.longValue()
                    != ( ( File ) e.getValue() ).length() )
            {
                throw new BackupException( BackupException.BackupReason.BACKUP,
                        ( String ) e.getKey() );
            }
        }
    }

    /** Grossschreibung im Ordnernamen spielt keine Rolle. */
    private static File findDirectory( File parent, String name )
    {
        // Returns the first case-insensitive match in listing order, or null when parent cannot be
        // listed or has no such subfolder.
        File[] children = parent.listFiles();
        if ( children != null )
        {
            for ( File child : children )
            {
                if ( child.isDirectory() && child.getName().equalsIgnoreCase( name ) )
                {
                    return child;
                }
            }
        }
        return null;
    }

    /** Hoechstens 8 MB je Datei, nach dem Entpacken genauso. Eine falsche
        Zip verstopft nie den Speicher. */
    private static final long maxEntrySize = 8 * 1024 * 1024;

    private static void copyCapped( InputStream source, java.io.OutputStream target )
            throws IOException
    {
        byte[] buffer = new byte[8192];
        // The running total is checked after each chunk, so exactly 8 MB passes and the first byte
        // past it throws BROKEN; earlier chunks are already in target. deleteCharacter uses it
        // too, so a save file over 8 MB aborts the deletion with BROKEN.
        long read = 0;
        for ( int n; ( n = source.read( buffer ) ) > 0; )
        {
            read += n;
            if ( read > maxEntrySize )
            {
                throw new BackupException( BackupException.BackupReason.BROKEN,
                        "too large" );
            }
            target.write( buffer, 0, n );
        }
    }

    /** Fuer Tests: nach wie vielen geloeschten Dateien deleteCharacter
        abbricht; -1 = nie. */
     static int maxDeleteCount = -1;

    /** Abbruch mitten im Loeschen, ausgeloest ueber maxDeleteCount. */
     static final class DeleteAborted extends Error
    {
    }

    /** Packt alle Dateien eines Charakters in eine Zip im Geloescht-Ordner,
        prueft sie und loescht erst dann die Originale. */
     static synchronized File deleteCharacter( File save, String character, long now )
            throws IOException
    {
        // The first key is the .d2s only when that file exists, because collectCharacterFiles puts
        // it first. Without it, the result is NO_CHARACTER and nothing is written.
        Map files = collectCharacterFiles( save, character );
        if ( files.isEmpty() || !( ( String ) files.keySet().iterator().next() )
                .toLowerCase( Locale.ROOT ).endsWith( ".d2s" ) )
        {
            throw new BackupException( BackupException.BackupReason.NO_CHARACTER,
                    character );
        }
        File dir = getDeletedDir( save );
        // A file named like the folder also makes mkdirs fail and gives BACKUP.
        if ( !dir.isDirectory() && !dir.mkdirs() )
        {
            throw new BackupException( BackupException.BackupReason.BACKUP,
                    dir.getPath() );
        }
        // The archive is written under a .part name first, so the final name appears only after
        // verification. backupFileName has second precision, so a second deletion of the same
        // character within one second finds the zip present and fails with BACKUP.
        File zip = new File( dir, backupFileName( character, now ) );
        File part = new File( dir, zip.getName() + ".part" );
        try
        {
            try ( ZipOutputStream zout = new ZipOutputStream(
                    new FileOutputStream( part ) ) )
            {
                for ( Map.Entry e : ( Set<Map.Entry> ) files.entrySet() )
                {
                    ZipEntry entry = new ZipEntry( ( String ) e.getKey() );
                    entry.setTime( ( ( File ) e.getValue() ).lastModified() );
                    zout.putNextEntry( entry );
                    try ( InputStream in = new FileInputStream( ( File ) e.getValue() ) )
                    {
                        copyCapped( in, zout );
                    }
                    zout.closeEntry();
                }
                // Aenderungszeiten fuer restoreFromZip
                StringBuilder times = new StringBuilder();
                for ( Map.Entry e : ( Set<Map.Entry> ) files.entrySet() )
                {
                    times.append( ( ( File ) e.getValue() ).lastModified() );
                    times.append( ' ' );
                    times.append( ( String ) e.getKey() );
                    times.append( '\n' );
                }
                // The times list is an extra entry with one "millis name" line per file;
                // verifyZipSizes skips it and restoreFromZip reads it back.
                zout.putNextEntry( new ZipEntry( "d2android-zeiten.txt" ) );
                zout.write( times.toString().getBytes( StandardCharsets.UTF_8 ) );
                zout.closeEntry();
            }
            // Runs after the stream is closed, so the archive is complete on disk.
            verifyZipSizes( part, files );
            if ( zip.exists() || !part.renameTo( zip ) )
            {
                throw new BackupException( BackupException.BackupReason.BACKUP,
                        zip.getPath() );
            }
        }
        catch ( IOException | RuntimeException failed )
        {
            // Nothing has been deleted yet; the partial archive is removed or scheduled for
            // removal at exit, and other exceptions are wrapped as BACKUP with the original as
            // cause.
            if ( part.exists() && !part.delete() )
            {
                part.deleteOnExit();
            }
            throw ( BackupException ) ( failed instanceof BackupException
                    ? failed
                    : new BackupException( BackupException.BackupReason.BACKUP,
                            String.valueOf( failed ) ).initCause( failed ) );
        }
        // From here the verified zip exists, so files that cannot be deleted are only logged, not
        // thrown.
        List folders = new ArrayList();
        List order = new ArrayList();
        // Zwischenstaende zuerst, danach der Rest
        for ( Map.Entry e : ( Set<Map.Entry> ) files.entrySet() )
        {
            if ( isDeletedFile( ( String ) e.getKey() ) )
            {
                order.add( ( File ) e.getValue() );
            }
        }
        for ( Map.Entry e : ( Set<Map.Entry> ) files.entrySet() )
        {
            if ( !isDeletedFile( ( String ) e.getKey() ) )
            {
                order.add( ( File ) e.getValue() );
            }
        }
        int deleted = 0;
        for ( File file : ( List<File> ) order )
        {
            // Test hook: with maxDeleteCount k, k+1 files are deleted before DeleteAborted; for k
            // = 0 the first file goes and the second throws. Being an Error, it is not an
            // IOException.
            if ( maxDeleteCount >= 0 )
            {
                if ( deleted > maxDeleteCount )
                {
                    throw new DeleteAborted();
                }
                deleted++;
            }
            if ( !file.delete() && file.exists() )
            {
                DebugLog.log( "delete: " + file.getName() + " stays" );
            }
            // Parents other than save are the timestamped folders under backup, removed after
            // their files. File.delete removes only an empty folder, so one with leftovers stays
            // and is logged.
            File parent = file.getParentFile();
            if ( parent != null && !parent.equals( save ) && !folders.contains( parent ) )
            {
                folders.add( parent );
            }
        }
        for ( File folder : ( List<File> ) folders )
        {
            if ( !folder.delete() )
            {
                DebugLog.log( "delete: folder " + folder.getName() + " stays" );
            }
        }
        return zip;
    }

    /** Geloeschte Charaktere bleiben drei Tage wiederherstellbar. */
    private static final long deletedTtl
            = TimeUnit.DAYS.toMillis( 3 );

    /** Ein geloeschter Charakter im Geloescht-Ordner. */
     static final class CharacterEntry
    {
         final File file;
         final SaveFiles.SaveInfo info;
         /**
          * Deletion time parsed from the archive name, in epoch milliseconds.
          */
         final long timestamp;

        CharacterEntry( File file, SaveFiles.SaveInfo info, long timestamp )
        {
            this.file = file;
            this.info = info;
            this.timestamp = timestamp;
        }

        /** Verbleibende Tage bis zur Entsorgung, aufgerundet: angefangene
            gelten noch (frisch geloescht zeigt die 3, nicht die 2). */
         int daysLeft( long now )
        {
            // 86_400_000 is milliseconds per day. Asked at the deletion instant, left is exactly
            // three days and gives 3; with 1 ms left the rounding gives 1. The cap of 3 covers a
            // now earlier than the timestamp.
            long left = timestamp + deletedTtl - now;
            if ( left <= 0 )
            {
                return 0;
            }
            return ( int ) Math.min( 3,
                    ( left + 86_400_000L - 1 )
                            / 86_400_000L );
        }
    }

     static long parseTimestamp( String name )
    {
        // The date is anchored at the end, so the character part may contain hyphens. Strict
        // parsing rejects values such as month 13, and any mismatch gives -1.
        Matcher m = archivePattern.matcher( name );
        if ( !m.matches() )
        {
            return -1;
        }
        SimpleDateFormat f = new SimpleDateFormat( "yyyyMMdd-HHmmss", Locale.ROOT );
        f.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        f.setLenient( false );
        try
        {
            // Parsed in UTC like backupFileName, giving the deletion time in epoch milliseconds to
            // the second.
            return f.parse( m.group( 2 ) ).getTime();
        }
        catch ( ParseException expected )
        {
            return -1;
        }
    }

    /** Sicherungen im Geloescht-Ordner, deren drei Tage abgelaufen sind. */
     static List listExpiredDeleted( File save, long now )
    {
        // Takes files with a parsable name aged at least three days. This is the exact complement
        // of listRecentDeleted's test, so each such file lands in one list. Folders and other
        // names are ignored, and a missing folder gives an empty list.
        List expired = new ArrayList();
        File dir = findDirectory( save, "Geloescht" );
        File[] files = dir == null ? null : dir.listFiles();
        if ( files == null )
        {
            return expired;
        }
        for ( File file : files )
        {
            long fired = parseTimestamp( file.getName() );
            if ( file.isFile() && fired >= 0
                    && now - fired >= deletedTtl )
            {
                expired.add( file );
            }
        }
        return expired;
    }

    /** Die vorhandene Datei zu einem Eintragsnamen, Grossschreibung egal. */
    private static File findFileIgnoreCase( File save, String name )
    {
        // Uses resolvePath for the expected place and scans its parent, so the result carries the
        // name as stored on disk; null when the parent is missing or nothing matches.
        File wanted = resolvePath( save, name );
        File[] files = wanted.getParentFile() == null
                ? null : wanted.getParentFile().listFiles();
        if ( files != null )
        {
            for ( File file : files )
            {
                if ( file.getName().equalsIgnoreCase( wanted.getName() ) )
                {
                    return file;
                }
            }
        }
        return null;
    }

    /** Sammelt alle Dateien eines Charakters, auch seine Ordner unter backup.
        Erst die d2s, dann der Rest. */
     static Map collectCharacterFiles( File save, String character )
    {
        // Keys are names relative to save: plain names for files in save, and
        // "backupfolder/dir/file" for files in the character's timestamped folders, spelled as
        // found on disk. Each listing is sorted first, so key order, and with it zip order,
        // follows File ordering.
        Map files = new LinkedHashMap();
        File[] all = save.listFiles();
        if ( all == null )
        {
            return files;
        }
        List sorted = new ArrayList();
        java.util.Collections.addAll( sorted, all );
        java.util.Collections.sort( sorted );
        // The first pass adds only the exact character.d2s, making it the first key. The second
        // pass puts it again, but a LinkedHashMap keeps its position.
        for ( File file : ( List<File> ) sorted )
        {
            if ( file.isFile() && file.getName().equalsIgnoreCase( character + ".d2s" ) )
            {
                files.put( file.getName(), file );
            }
        }
        for ( File file : ( List<File> ) sorted )
        {
            if ( file.isFile() && isCharacterFile( file.getName(), character ) )
            {
                files.put( file.getName(), file );
            }
        }
        File backup = findDirectory( save, "backup" );
        File[] backups = backup == null ? null : backup.listFiles();
        if ( backups != null )
        {
            List dirs = new ArrayList();
            java.util.Collections.addAll( dirs, backups );
            java.util.Collections.sort( dirs );
            for ( File dir : ( List<File> ) dirs )
            {
                // Only files directly inside each matching folder are taken; deeper subfolders are
                // skipped.
                if ( dir.isDirectory() && isTimestampedBackup( dir.getName(), character ) )
                {
                    File[] contents = dir.listFiles();
                    if ( contents == null )
                    {
                        continue;
                    }
                    List inner = new ArrayList();
                    java.util.Collections.addAll( inner, contents );
                    java.util.Collections.sort( inner );
                    for ( File file : ( List<File> ) inner )
                    {
                        if ( file.isFile() )
                        {
                            files.put( backup.getName() + "/"
                                    + dir.getName() + "/" + file.getName(), file );
                        }
                    }
                }
            }
        }
        return files;
    }

    /** Liest den Charakter aus einer Sicherung; null, wenn das nicht geht. */
     static SaveFiles.SaveInfo readCharacter( File zip )
    {
        try
        {
            try ( ZipInputStream zin = new ZipInputStream(
                    new FileInputStream( zip ) ) )
            {
                for ( ZipEntry entry; ( entry = zin.getNextEntry() ) != null; )
                {
                    String name = entry.getName();
                    // Only a top-level .d2s counts, so copies in backup folders are ignored. The
                    // name without its four-character extension, along with the entry time, is
                    // passed to the header parser.
                    if ( !name.contains( "/" )
                            && name.toLowerCase( Locale.ROOT ).endsWith( ".d2s" ) )
                    {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        copyCapped( zin, out );
                        byte[] data = out.toByteArray();
                        return SaveFiles.parseHeader( data, data.length,
                                name.substring( 0, name.length() - 4 ), entry.getTime() );
                    }
                }
            }
        }
        catch ( IOException | RuntimeException expected )
        {
            // Any read or parse failure is logged and yields null, as does an archive without such
            // an entry.
            DebugLog.log( "deleted character not read: " + zip.getName()
                    + " " + expected );
        }
        return null;
    }

    /** Neueste zuerst. */
    private static int compareByTimestamp( CharacterEntry a, CharacterEntry b )
    {
        return Long.compare( b.timestamp, a.timestamp );
    }

    /** Geloeschte Charaktere, die noch wiederherstellbar sind, neueste zuerst. */
     static List listRecentDeleted( File save, long now )
    {
        // Keeps files younger than three days, skips those whose character cannot be read, and
        // sorts newest first.
        List<CharacterEntry> entries = new ArrayList<>();
        File dir = findDirectory( save, "Geloescht" );
        File[] files = dir == null ? null : dir.listFiles();
        if ( files == null )
        {
            return entries;
        }
        for ( File file : files )
        {
            long fired = parseTimestamp( file.getName() );
            if ( file.isFile() && fired >= 0
                    && now - fired < deletedTtl )
            {
                SaveFiles.SaveInfo info = readCharacter( file );
                if ( info != null )
                {
                    entries.add( new CharacterEntry( file, info, fired ) );
                }
            }
        }
        java.util.Collections.sort( entries,
                ( a, b ) -> compareByTimestamp( a, b ) );
        return entries;
    }

    /** Verschiebt eine Datei in den Ordner dir; klappt das Umbenennen nicht,
        wird kopiert und die Kopie geprueft. */
     static File moveToDeleted( File source, File dir )
            throws IOException
    {
        if ( !dir.isDirectory() && !dir.mkdirs() )
        {
            throw new BackupException( BackupException.BackupReason.BACKUP,
                    dir.getPath() );
        }
        // If the prefixed name is taken, System.nanoTime is inserted; that second name is used
        // without a further check.
        File target = new File( dir, "Geloescht-" + source.getName() );
        if ( target.exists() )
        {
            target = new File( dir, "Geloescht-" + System.nanoTime()
                    + "-" + source.getName() );
        }
        // Renaming is tried first; content is copied only if it fails.
        if ( source.renameTo( target ) )
        {
            return target;
        }
        try ( InputStream in = new FileInputStream( source );
              java.io.OutputStream out = new FileOutputStream( target ) )
        {
            byte[] buffer = new byte[8192];
            for ( int read; ( read = in.read( buffer ) ) > 0; )
            {
                out.write( buffer, 0, read );
            }
        }
        catch ( IOException expected )
        {
            if ( !target.delete() )
            {
                target.deleteOnExit();
            }
            throw expected;
        }
        // A copy whose length differs from the source is removed and reported as BACKUP, leaving
        // the source untouched.
        if ( target.length() != source.length() )
        {
            if ( !target.delete() )
            {
                target.deleteOnExit();
            }
            throw new BackupException( BackupException.BackupReason.BACKUP,
                    target.getPath() );
        }
        // After a verified copy the source is deleted; if that fails, the copy is still returned
        // and both exist.
        if ( !source.delete() )
        {
            // das Zip darf liegen bleiben, es ist das zweite Exemplar
            DebugLog.log( "purge: zip stays " + source.getName() );
        }
        return target;
    }

    /** Stellt einen Charakter aus seiner Sicherung wieder her.
        Erst wenn ALLES im richtigen Platz ist, wird die Zip geloescht. */
     static synchronized void restoreFromZip( File save, File zip )
            throws IOException
    {
        // Every entry is read fully into memory, each capped at 8 MB, before anything on disk is
        // touched.
        Map entries = new LinkedHashMap();
        String times = "";
        try ( ZipInputStream zin = new ZipInputStream(
                new FileInputStream( zip ) ) )
        {
            for ( ZipEntry entry; ( entry = zin.getNextEntry() ) != null; )
            {
                if ( entry.isDirectory() )
                {
                    continue;
                }
                String name = entry.getName();
                // Absolute names, names with "..", and names with backslashes are refused as
                // BROKEN before any write.
                if ( name.startsWith( "/" ) || name.contains( ".." )
                        || name.contains( "\\" ) )
                {
                    throw new BackupException( BackupException.BackupReason.BROKEN,
                            name );
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copyCapped( zin, out );
                if ( name.equals( "d2android-zeiten.txt" ) )
                {
                    times = new String( out.toByteArray(), StandardCharsets.UTF_8 );
                }
                else
                {
                    entries.put( name, out.toByteArray() );
                }
            }
        }
        catch ( ZipException | EOFException cut )
        {
            /* Abgeschnittene oder kaputte Zip */
            throw ( BackupException ) new BackupException( BackupException.BackupReason.BROKEN,
                    zip.getName() ).initCause( cut );
        }
        List known = new ArrayList();
        boolean hasCharacter = false;
        // Before any write, an existing file found regardless of case must have identical bytes;
        // it is then marked known and skipped later. Any difference aborts with COLLISION while
        // the save folder is still unchanged.
        for ( Iterator it = entries.entrySet().iterator(); it.hasNext(); )
        {
            Map.Entry e = ( Map.Entry ) it.next();
            String name = ( String ) e.getKey();
            if ( !name.contains( "/" ) && name.toLowerCase( Locale.ROOT )
                    .endsWith( ".d2s" ) )
            {
                hasCharacter = true;
            }
            File existing = findFileIgnoreCase( save, name );
            if ( existing == null )
            {
                continue;
            }
            // Vorhandene Datei: nur gleicher Inhalt ist erlaubt.
            if ( !java.util.Arrays.equals( Files.readAllBytes( existing.toPath() ),
                    ( byte[] ) e.getValue() ) )
            {
                throw new BackupException( BackupException.BackupReason.COLLISION,
                        name );
            }
            known.add( name );
        }
        // Passing this check also guarantees entries is non-empty, which order.remove(0) below
        // needs.
        if ( !hasCharacter )
        {
            /* Ohne d2s ist es keine Charakter-Sicherung. */
            throw new BackupException( BackupException.BackupReason.BROKEN,
                    zip.getName() );
        }
        List written = new ArrayList();
        try
        {
            /* Die erste Datei (die d2s) kommt zuletzt. */
            List order = new ArrayList( entries.keySet() );
            // Moves the first entry, the .d2s in archives made by deleteCharacter, to the end. If
            // an earlier write fails, the character file was never written and rollback removes
            // the rest.
            order.add( order.remove( 0 ) );
            for ( String name : ( List<String> ) order )
            {
                if ( known.contains( name ) )
                {
                    continue;
                }
                // Each file goes to a .d2android-new sibling and is renamed into place; a failed
                // rename deletes the temporary file. Only renamed targets enter written.
                File target = resolvePath( save, name );
                File parent = target.getParentFile();
                if ( parent != null && !parent.isDirectory() && !parent.mkdirs() )
                {
                    throw new BackupException( BackupException.BackupReason.BACKUP,
                            parent.getPath() );
                }
                File temp = new File( parent, target.getName()
                        + ".d2android-new" );
                try ( java.io.OutputStream out = new FileOutputStream( temp ) )
                {
                    out.write( ( byte[] ) entries.get( name ) );
                }
                if ( !temp.renameTo( target ) )
                {
                    if ( !temp.delete() )
                    {
                        temp.deleteOnExit();
                    }
                    throw new BackupException( BackupException.BackupReason.BACKUP,
                            target.getPath() );
                }
                written.add( target );
            }
            // Aenderungszeiten wiederherstellen
            for ( String line : times.split( "\n" ) )
            {
                // Each line is "millis name". Skipped: lines without a space (including the single
                // empty line when no list exists), names not in the archive, and known files, so
                // only files written now get their time; an unparsable number leaves the current
                // time.
                int space = line.indexOf( ' ' );
                if ( space <= 0 || !entries.containsKey( line.substring( space + 1 ) )
                        || known.contains( line.substring( space + 1 ) ) )
                {
                    continue;
                }
                try
                {
                    if ( !resolvePath( save, line.substring( space + 1 ) )
                            .setLastModified( Long.parseLong( line.substring( 0, space ) ) ) )
                    {
                        DebugLog.log( "restore: time not set " + line );
                    }
                }
                catch ( NumberFormatException expected )
                {
                    // Zeit bleibt
                }
            }
        }
        catch ( IOException | RuntimeException expected )
        {
            // Kein halb wiederhergestellter Charakter: alles bisher Geschriebene wird wieder geloescht.
            for ( File file : ( List<File> ) written )
            {
                // Only files written in this call are removed; folders created by mkdirs and files
                // that already matched stay.
                if ( !file.delete() )
                {
                    file.deleteOnExit();
                }
            }
            throw expected;
        }
        // The archive is deleted only after every file is in place; if deletion fails it is
        // logged, and the archive is still listed.
        if ( !zip.delete() )
        {
            DebugLog.log( "restore: zip stays " + zip.getName() );
        }
    }

    /** Einstellungsdateien eines Charakters: build, attackRight, lootFilter
        und lootHide mit Nummer und Charaktername. */
     static boolean isKnownSettingsFile( String filename,
            int lootSlot, String character )
    {
        // Exact, case-sensitive match: for lootSlot 2 and character Hero, names such as
        // build.2.Hero or lootHide.2.Hero qualify.
        String suffix = "." + lootSlot + "." + character;
        return filename.equals( "build" + suffix )
                || filename.equals( "attackRight" + suffix )
                || filename.equals( "lootFilter" + suffix )
                || filename.equals( "lootHide" + suffix );
    }

    /** "backup/Ordner/Datei" -> Datei unter save; der erste Ordner wird
        ohne Ruecksicht auf Grossschreibung gesucht. */
    private static File resolvePath( File save, String entryName )
    {
        // Example: "backup/Hero_x/Hero.d2s" with an existing folder Backup gives
        // save/Backup/Hero_x/Hero.d2s. Only the first segment ignores case; later ones are taken
        // literally.
        if ( !entryName.contains( "/" ) )
        {
            return new File( save, entryName );
        }
        String[] parts = entryName.split( "/" );
        File cur = findDirectory( save, parts[0] );
        if ( cur == null )
        {
            // noch nicht vorhanden: unter dem Namen aus der Zip anlegen
            cur = new File( save, parts[0] );
        }
        for ( int part = 1; part < parts.length - 1; part++ )
        {
            cur = new File( cur, parts[part] );
        }
        return new File( cur, parts[parts.length - 1] );
    }

    /** Zwischenstaende (.d2~ und unterbrochene Dateien) im Hauptordner. */
    private static boolean isDeletedFile( String entry )
    {
        // Only top-level entries count, so files in backup folders are not deleted in the first
        // round.
        String n = entry.toLowerCase( Locale.ROOT );
        return !n.contains( "/" )
                && ( n.endsWith( ".d2~" ) || n.contains( ".unterbrochen-" ) );
    }

     static File getDeletedDir( File save )
    {
        // Returns the existing folder in whatever case it has, else a File for save/Geloescht that
        // is not created here.
        File dir = findDirectory( save, "Geloescht" );
        return dir == null ? new File( save, "Geloescht" ) : dir;
    }

    /** Name der Sicherung mit UTC-Zeitstempel, passend zu archivePattern. */
     static String backupFileName( String character, long millis )
    {
        // Produces the name-yyyyMMdd-HHmmss.zip form that parseTimestamp reads, in UTC, dropping
        // milliseconds.
        SimpleDateFormat f = new SimpleDateFormat( "yyyyMMdd-HHmmss", Locale.ROOT );
        f.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
        return character + "-" + f.format( new Date( millis ) ) + ".zip";
    }
}
