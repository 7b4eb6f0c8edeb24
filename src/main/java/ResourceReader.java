/*
 * Reads one classpath resource as a single readUTF string, a two-byte length followed by modified
 * UTF-8. On any failure, such as a missing resource, it logs and returns an empty string.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class ResourceReader
{
	public final synchronized String readString(String path)
	{
		StringBuffer strbuf = new	StringBuffer();
		 
		try {
			InputStream	is =	getClass().getResourceAsStream(path);
			DataInputStream	dis	= new DataInputStream(is);
			strbuf.append( dis.readUTF() );
			dis.close();
			is.close();

			System.gc();
			System.out.println("filemanager...stream null");
		} catch(Exception	e) {
			e.printStackTrace();
			System.out.println("getString("+path+")");
			System.out.println("filemanager. new String() error");
		}
		return	new	String( strbuf ); 
	}
	
}
