package app.input;

import android.app.Activity;
import android.content.Context;

import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The running activity and the app's private storage, for the engine's input and tutorial code.
 * File modes: 16 opens a private file for reading, 17 for writing; the marker and value calls use
 * mode 16, the app's private storage (the folder behind openFileInput/openFileOutput).
 */
public class GameContext {
	private static final int MODE_READ = 16;
	private static final int MODE_WRITE = 17;

	// File the values given to store() are kept in.
	private static final String STORE_FILE = "store.dat";

	public static Activity context;
	public static GameContext instance;

	// open files by handle; a free handle holds null
	private static Closeable[] handles = new Closeable[8];

	public static void log( String text ) {
		System.out.println( text );
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Runs on the UI thread (main.onCreate), so the dialog handler made here builds its dialogs
	 * there.
	 */
	public static void prepare() {
		instance = new GameContext();
		DialogHelper.reset();
	}

	public static void attach( Activity activity ) {
		context = activity;
	}

	public static boolean hasFlag( String name, int mode ) {
		return context.getFileStreamPath( name ).exists();
	}

	public static void setFlag( String name, int mode ) {
		int fd = open( name, MODE_WRITE );
		if ( fd == -1 )
			return;
		write( fd, new byte[] { 1 }, 0, 1 );
		close( fd );
	}

	/**
	 * Drops the stored item that proved wrong, so it is not trusted again.
	 */
	public static void reportError( String name, int mode ) {
		log( "Stored item rejected: " + name );
		context.deleteFile( name );
	}

	/**
	 * Returns a handle, or -1 when the file cannot be opened (for reading: it does not exist).
	 */
	public static int open( String name, int mode ) {
		int fd = -1;
		for ( int i = 0; i < handles.length; i++ ) {
			if ( handles[i] == null ) {
				fd = i;
				break;
			}
		}
		if ( fd == -1 )
			return -1;
		try {
			if ( mode == MODE_READ )
				handles[fd] = context.openFileInput( name );
			else if ( mode == MODE_WRITE )
				handles[fd] = context.openFileOutput( name, Context.MODE_PRIVATE );
			else
				return -1;
		} catch ( Exception e ) {
			return -1;
		}
		return fd;
	}

	/**
	 * Fills buf as far as the file goes and returns the number of bytes read, or -1.
	 */
	public static int read( int fd, byte[] buf ) {
		try {
			InputStream in = (InputStream) handles[fd];
			int total = 0;
			while ( total < buf.length ) {
				int n = in.read( buf, total, buf.length - total );
				if ( n < 0 )
					break;
				total += n;
			}
			return total;
		} catch ( Exception e ) {
			e.printStackTrace();
			return -1;
		}
	}

	public static void write( int fd, byte[] buf, int off, int len ) {
		try {
			( (OutputStream) handles[fd] ).write( buf, off, len );
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public static void flush( int fd ) {
		try {
			( (OutputStream) handles[fd] ).flush();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}

	public static void close( int fd ) {
		try {
			handles[fd].close();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		handles[fd] = null;
	}

	/**
	 * Keeps value in the private file store.dat, replacing the one kept before.
	 */
	public void store( String value, int mode ) {
		try {
			FileOutputStream out = context.openFileOutput( STORE_FILE, Context.MODE_PRIVATE );
			out.write( value.getBytes( "UTF-8" ) );
			out.close();
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
}
