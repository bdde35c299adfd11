/*
 * Static helpers that read numbers or trimmed strings from byte ranges, convert between dotted
 * IPv4 text and a packed long, and build a javascript: string that posts a form. The methods do
 * not depend on each other, except that makePostUrl runs the target and every key and value
 * through jsEscape.
 */
package net.caldenor.app.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

abstract public class Util {

	//-----------------------------------------------------------------------
	final static public long to_number ( byte [] bytes , int offset , int len ) {
		/*
		 * bytes: 内存数组
		 * offset: 逻辑偏移
		 * len: 相关数据长度
		 */

		final int HIGHP = offset + len;
		long n = 0;

        // 单字节直接返回无符号值
        if ( len == 1 ) return ( long ) bytes [HIGHP - 1] & 0xFF ;
        // 按大端序由低地址往高地址累加
        for ( int i = offset ; i < HIGHP ; i++ ) n = ( n << 8 ) + ( bytes [ i ] & 0xFF ) ;

        return n ;
    }

	//-----------------------------------------------------------------------
    // 复制出新的缓冲区，按小端序读取
	final static public long to_long ( byte [] bytes , int offset , int len ) {
		// len must be at least 8, or getLong throws BufferUnderflowException. Only the first 8
		// copied bytes are read, so 01 00 00 00 00 00 00 00 gives 1.
		ByteBuffer bb = ByteBuffer.wrap ( Arrays.copyOfRange ( bytes , offset , len+offset ) ) ;
		bb.order ( ByteOrder.LITTLE_ENDIAN ) ;
		return bb.getLong ( ) ;
    }

	//-----------------------------------------------------------------------
    // 复制出新的缓冲区，按小端序读取
	final static public int to_int ( byte [] bytes , int offset , int len ) {
		// len must be at least 4, and only the first 4 bytes are read.
		ByteBuffer bb = ByteBuffer.wrap ( Arrays.copyOfRange ( bytes , offset , len+offset ) ) ;
		bb.order ( ByteOrder.LITTLE_ENDIAN ) ;
		return bb.getInt ( ) ;
    }

	//-----------------------------------------------------------------------
	/**
	 * 返回一个字符串
	 * @param bytes 内存数据
	 * @param off 偏移
	 * @param len 长度
	 * @param cs Charset
	 * @return 字符串
	 */
	final static public String to_string ( final byte [] bytes, final int off , final int len , final String cs ) {
		// trim strips leading and trailing characters up to a space, including zero padding. An
		// unknown charset name makes forName throw.
		return new String ( bytes, off , len, Charset.forName (cs) ).trim ( ) ;
	}

	//-----------------------------------------------------------------------
	final static public String long2ip ( final long ip ) {
		return new String ((( ip >> 24 )  & 0xFFL) + "."
		+ (( ip >> 16 )  & 0xFFL) + "."
		+ (( ip >> 8 )  & 0xFFL) + "."
		+ ( ip & 0xFFL)) ;
	}

	//-----------------------------------------------------------------------
	final static public long ip2long ( final String ip ) {
		// Text with fewer than four parts throws ArrayIndexOutOfBoundsException below.
		if ( ip.isEmpty ( ) ) return 0 ;
		final String [ ] array =  ip.split( "\\." ) ;

		long tip = 0L ;
		for ( int i = 3 ; 0 <= i ; i-- ) tip |= ( Long.parseLong ( array [ i ] ) << i * 8 ) ;
        return tip ;
	}

	//-----------------------------------------------------------------------
    // 转义后可安全放入 js 单引号字符串
	static private String jsEscape ( final String s ) {
		// The caller wraps the result in quotes, so null becomes the text 'null'.
		if ( s == null ) return "null" ;
		// Backslashes are doubled first, so the backslashes added by the later replacements are
		// not doubled again.
		return s.replace ( "\\" , "\\\\" )
				.replace ( "'" , "\\'" )
				.replace ( "\n" , "\\n" )
				.replace ( "\r" , "\\r" ) ;
	}

	//-----------------------------------------------------------------------
    /**
     * 构造一个 post 表单然后提交的 js
     * @param to 提交地址
     * @param p 参数
     * @return 组装好的 js 字符
     */
	final static public String makePostUrl ( final String to , final HashMap p ) {
		int pos = 0 ;

        String jsStr = "javascript:var to = '" + jsEscape ( to ) + "';" +
                "var p = {";

        // 组装 post 数组
        for ( String key : ( Set<String> ) p.keySet ( ) ) {
        	final String val = ( String ) p.get ( key ) ;
        	if ( pos > 0 ) jsStr += ", " ;
        	jsStr += "'" + jsEscape ( key ) + "': '" + jsEscape ( val ) + "'" ;
			pos++ ;
		}

        jsStr += "};";

		// 组装表单提交
        jsStr += "var myForm = document.createElement('form');" +
                "myForm.method='post' ;" +
                "myForm.action = to;" +
                "for (var k in p) {var myInput = document.createElement('input') ;" +
                "myInput.setAttribute('type', 'text');" +
                "myInput.setAttribute('name', k) ;" +
                "myInput.setAttribute('value', p[k]);" +
                "myForm.appendChild(myInput) ;}" +
                "document.body.appendChild(myForm) ;" +
                "myForm.submit() ;" +
                "document.body.removeChild(myForm) ;" ;
		return jsStr ;
	}

}
