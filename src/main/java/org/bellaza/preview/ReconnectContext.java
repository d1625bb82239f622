/*
 * Keeps the credentials and server-issued token needed to resume a dropped session, builds the
 * resume request from them, and reads the control packets the server sends back. A token arrives
 * through control() as kind 3 and is stored with token(). packet() works only once both the secret
 * and a non-empty token are present. A group 247 packet or a kind 2 reply closes the context,
 * which wipes both values, and then raises Denied; retryable() treats Denied as final. Every
 * access to the state is synchronized, so a wipe cannot run in the middle of building a packet.
 */
package org.bellaza.preview;

import java.io.EOFException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * The secret is null only after close(). The token starts empty, so available() stays false until
 * the server sends one.
 */
final class ReconnectContext implements AutoCloseable{final String host;final int port;final String account;private char[] secret;private byte[] token=new byte[0];
ReconnectContext(String host,int port,String account,char[] secret){this.host=host;this.port=port;this.account=account;this.secret=secret.clone();}
/**
 * The old token is zeroed before it is replaced, and the new value is copied so the caller can
 * wipe its own array afterwards, which control() does.
 */
synchronized boolean available(){return secret!=null&&token.length>0;} synchronized void token(byte[]value){Arrays.fill(token,(byte)0);token=value.clone();}
synchronized byte[]packet(String mac,boolean skip)throws IOException{if(!available())throw new Denied("Yeniden bağlantı oturumu yok. Tekrar giriş yap.");KoConnection.Writer writer=new KoConnection.Writer().u8(233).u8(237).u8(2).string(mac).string(account).u16(secret.length);try{for(char value:secret)writer.u8(value);return writer.u8(skip?1:0).u16(token.length).bytes(token).toByteArray();}finally{writer.wipe();}}
@Override public synchronized void close(){if(secret!=null)Arrays.fill(secret,'\0');secret=null;Arrays.fill(token,(byte)0);token=new byte[0];}
/**
 * Denied is refused first. Any exception outside the listed network types, such as an IOException
 * from a malformed reply, is not retried either.
 */
static boolean retryable(Throwable exception){if(exception instanceof Denied)return false;return exception instanceof UnknownHostException||exception instanceof SocketException||exception instanceof SocketTimeoutException||exception instanceof EOFException||exception instanceof Requested;}
/**
 * Returns -1 for packets outside this protocol so the caller can route them elsewhere. A kind 3
 * token must be 1 to 256 bytes and fill the rest of the packet exactly, for example a length of 4
 * followed by exactly 4 bytes. Without a state, the token goes to the transport.
 */
static int control(byte[]packet,ReconnectContext state,KoConnection.Channel transport)throws IOException{if(packet.length<2||(packet[0]&255)!=233)return-1;int group=packet[1]&255;if(group!=237&&group!=247)return-1;KoConnection.Reader reader=new KoConnection.Reader(packet);reader.skip(2);if(group==247){if(state!=null)state.close();String message=reader.string(512);reader.end();throw new Denied(message.isEmpty()?"Sunucu oturumu kapattı.":message);}int kind=reader.u8();if(kind==3){int length=reader.u16();if(length<1||length>256||length!=reader.remaining())throw new IOException("Geçersiz reconnect token paketi.");byte[]token=Arrays.copyOfRange(packet,reader.offset,packet.length);try{if(state!=null)state.token(token);else if(transport!=null)transport.rememberToken(token);}finally{Arrays.fill(token,(byte)0);}return kind;}reader.end();if(kind==2){if(state!=null)state.close();throw new Denied("Oturum yeniden bağlanmaya uygun değil veya başka bir giriş tarafından değiştirildi. Tekrar giriş yap.");}if(kind>3)throw new IOException("Geçersiz reconnect yanıtı.");return kind;}
static final class Requested extends IOException{Requested(){super("Sunucu yeniden bağlantı istedi.");}}
static final class Denied extends IOException{Denied(String message){super(message);}}}
