package util.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

public class Util
{
    private static final String TAG = "Util";

    /**
     * String 비어있는지 검색해주는 함수
     * @param $strings 검색할 String 가변인자로 넣어주면 됨
     * @return boolean 검색할 문자열이 하나라도 비어있다면 true
     */
    static public boolean isEmptyString( String ... $strings )
    {
        // True if any argument is blank. No arguments gives false.
        for( String item : $strings )
        {
            if( isEmptyString( item ) ){
                return true;
            }
        }

        return false;
    }

    /**
     * String 비어있는지 검색해주는 함수
     * @param $string 검색할 String
     * @return boolean 비어있으면 true
     */
    static public boolean isEmptyString( String $string )
    {
        // A null string throws here. Only spaces and '\n' count as blank, so a tab or '\r' makes
        // the string non-empty.
        if( $string.length() == 0 ) return true;

        for( int i = 0 ; i < $string.length() ; i++ )
        {
            if( !$string.substring( i, i + 1 ).equals( " " ) && !$string.substring( i, i + 1 ).equals( "\n" ) ){
                return false;
            }
        }

        return true;
    }

    static public void removeView( View $targetView ){
        if( $targetView == null ) return;
        ViewGroup $parent = (ViewGroup) $targetView.getParent();
        if( $parent != null ) $parent.removeView( $targetView );
    }


    /**
     * show되고 있지 않은 오브젝트 사이즈
     **/
    static public void measureView( View $targetView )
    {
        ViewGroup.LayoutParams $lp = $targetView.getLayoutParams();
        if( $lp == null )
        {
            $lp = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }
        // With a zero UNSPECIFIED parent spec, only a fixed lp.width gives an EXACTLY width.
        // MATCH_PARENT and WRAP_CONTENT leave the width unconstrained. Results are read from
        // getMeasuredWidth/Height.
        int $childWidthSpec = ViewGroup.getChildMeasureSpec( 0, 0, $lp.width );
        int lpHeight = $lp.height;
        int $childHeightSpec;
        if( lpHeight > 0 )
        {
            $childHeightSpec = View.MeasureSpec.makeMeasureSpec( lpHeight, View.MeasureSpec.EXACTLY );
        }
        else
        {
            $childHeightSpec = View.MeasureSpec.makeMeasureSpec( 0, View.MeasureSpec.UNSPECIFIED );
        }
        $targetView.measure( $childWidthSpec, $childHeightSpec );
    }

    static public void setViewSize( View $targetView, int $width, int $height  )
    {
        ViewGroup.LayoutParams $lp = $targetView.getLayoutParams();
        // -1 means "leave as is". Since -1 is also MATCH_PARENT, this method cannot set
        // MATCH_PARENT. The view must already have layout params.
        if( $width != -1 ) $lp.width  = $width;
        if( $height != -1 ) $lp.height = $height;
        $targetView.setLayoutParams($lp);
    }

    static public void logViewSize( String $tag, View $targetView )
    {
        Log.d( $tag, "logViewSize: w="+$targetView.getWidth()+",h="+ $targetView.getHeight() );
    }

    static public void logBitmapSize( String $tag, Bitmap $targetBitmap )
    {
        Log.d( $tag, "logBitmapSize: w="+$targetBitmap.getWidth()+",h="+ $targetBitmap.getHeight() );
    }


    /**
     * 문자열을 인코딩 해주는 함수
     *
     * @param $targetStr 인코딩할 String
     * @return String
     */
    static public String getURLEncode( String $targetStr )
    {
        // URLEncoder writes spaces as '+' (form encoding). Swapping them for %20 gives path-style
        // encoding. A literal '+' is already %2B, so it is unaffected. The one-argument encode
        // uses the platform default charset.
        return URLEncoder.encode( $targetStr ).replace( "+", "%20" );
    }

    /**
     * 현재시간을 Long 형으로 가져오는 함수
     * @return Long 형식
     */
    static public long getCurrentTime(){ return System.currentTimeMillis() / 1000; }

    /**
     * timestamp 를 가지고 Date 형식의 string 가져오는 함수
     *
     * @param $longType 변환할 Long 값
     * @param $formatType 적용할 Date 형식
     * @return String
     */
    static public String getDateFormat( long $longType, String $formatType )
    {
        SimpleDateFormat $format = null;
        try
        {
            $format =  new SimpleDateFormat( $formatType, Locale.getDefault() );
        }
        catch ( NullPointerException $e)
        {
        }

        // Input is in seconds, the unit of getCurrentTime, so it is scaled to milliseconds for
        // Date.
        return $format == null ? "" : $format.format( new Date( $longType * 1000 ) );
    }

    /**
     * String 형식으로 된 날짜형식을 Date 타입의 Long 변환해주는 함수
     *
     * @param $timeStr 날짜 형식으로된 문자열 ex)"2016-02-16 12:47:21"
     * @param $formatType (옵션) 적용할 Date 형식
     * @param $timeZone (옵션) 문자열의 Time Zone
     * @return long
     */
    static public long getTimestampFromDate( String $timeStr, String $formatType, String $timeZone )
    {
        SimpleDateFormat $sdf = new SimpleDateFormat( $formatType, Locale.getDefault() );
        // A null zone means the device default. An unknown zone ID resolves to GMT by TimeZone
        // rules.
        $sdf.setTimeZone( $timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone( $timeZone ) );

        long $timeStampResult = 0;
        try
        {
            $timeStampResult = $sdf.parse( $timeStr ).getTime()/1000;
        }
        catch ( ParseException $e )
        {
            $e.printStackTrace();
        }

        // Returns seconds, or 0 when the string does not match the pattern.
        return $timeStampResult;
    }


    /**
     * 유튜브 url 에서 Preview Image Url 추출하는 함수
     * @param $youtubeUrl 유튜브 url
     * @return Preview Image Url ( Size : Middle )
     */
    static public String getYoutubeImageUrl( String $youtubeUrl )
    {
        HashMap<String,String> $map = getUrlKeyValue( $youtubeUrl );
        if( $map.containsKey( "v" ) )
        {
            return "http://img.youtube.com/vi/" + $map.get( "v" ) + "/0.jpg";
        }
        return "";
    }

    /**
     * Url 에서 Key Value 구분해서 HashMap 으로 추출하는 함수 ex)http://www.abc.com/sub?key1=value1
     * @param $urlStr Url 주소
     * @return key 가 String, value 가 String 인 HashMap
     */
    static public HashMap<String,String> getUrlKeyValue( String $urlStr )
    {
        HashMap<String,String> $map = new HashMap<>();

        int $qMarkPos = $urlStr.indexOf( "?" );
        // No '?' means no query, so an empty map is returned.
        if( $qMarkPos == -1 ) return $map;

        String[] $str1 = $urlStr.substring( $qMarkPos + 1 ).split( "&" );
        for( int i = 0 ; i < $str1.length ; i++ )
        {
            // Empty pieces from "&&" or a trailing '&' are skipped.
            if( $str1[i].equals( "" ) ) continue;
            // Only the first two '=' parts are kept, so "a=b=c" stores "b". "key=" splits to one
            // element and stores "". Values are not URL-decoded, a later duplicate key overwrites
            // an earlier one, and a '#' fragment stays in the last value.
            String[] $str2 = $str1[i].split( "=" );
            if( $str2.length == 1 ) $map.put( $str2[ 0 ], "" );
            else $map.put( $str2[ 0 ], $str2[ 1 ] );
        }
        return $map;
    }

    /**
     * ArrayList 형식의 String 을 Comma(,) 로 나열한 String 으로 변환 함수
     *
     * @param $targetArrayList 변환 시킬 String ArrayList
     * @return Comma(,) 로 나열된 String
     */
    static public String stringsByAppendingComma( ArrayList< String > $targetArrayList )
    {
        StringBuilder $stringBuilder = new StringBuilder();
        boolean $isFirst = true;
        for( int i = 0 ; i < $targetArrayList.size() ; i++ )
        {
            String $targetStr = $targetArrayList.get( i );
            // Empty list gives "". Each later element is preceded by a comma, and null elements
            // append "null".
            if( $isFirst ) $isFirst = false;
            else $stringBuilder.append( "," );
            $stringBuilder.append( $targetStr );
        }
        return $stringBuilder.toString();
    }

    /**
     * ArrayList 형식의 String 을 $symbol 로 나열한 String 으로 변환 함수
     *
     * @param $targetArrayList 변환 시킬 String ArrayList
     * @return $symbol 로 나열된 String
     */
    static public String stringsByAppendingSymbol( ArrayList< String > $targetArrayList, String $symbol )
    {
        StringBuilder $stringBuilder = new StringBuilder();
        boolean $isFirst = true;
        for( int i = 0 ; i < $targetArrayList.size() ; i++ )
        {
            String $targetStr = $targetArrayList.get( i );
            if( $isFirst ) $isFirst = false;
            else $stringBuilder.append( $symbol );
            $stringBuilder.append( $targetStr );
        }
        return $stringBuilder.toString();
    }

    /**
     * 특수문자를 기준으로 해서 앞에 부분만 추출하는 함수
     * @param $origin 원본 String
     * @param $delimiter 앞에 부분을 추출할 String
     * @param $includeDelimiter 구분 String 을 포함할 것 인지 여부
     * @return 기준점 앞에 String
     */
    static public String getSubStringBefore( @NonNull String $origin, @NonNull String $delimiter, boolean $includeDelimiter )
    {
        // An empty delimiter, or one not found, returns the original unchanged. Only the first
        // occurrence counts. For example, "a.b.c" with "." gives "a", or "a." when the delimiter
        // is included.
        if( $delimiter.equals( "" ) ) return $origin;
        int $subStringIndex = $origin.indexOf( $delimiter );
        if( $subStringIndex == -1 ) return $origin;
        return $origin.substring( 0, $includeDelimiter ? $subStringIndex + $delimiter.length() : $subStringIndex );
    }

    /**
     * 특수문자를 기준으로 해서 뒤쪽에 부분만 추출하는 함수
     * @param $origin 원본 String
     * @param $delimiter 뒤에 부분을 추출할 String
     * @param $includeDelimiter 구분 String 을 포함할 것 인지 여부
     * @return 기준점 뒤쪽에 String
     */
    static public String getSubStringAfter( @NonNull String $origin, @NonNull String $delimiter, boolean $includeDelimiter )
    {
        // Same rules as getSubStringBefore. For example, "a.b.c" with "." gives "b.c", or ".b.c"
        // when the delimiter is included.
        if( $delimiter.equals( "" ) ) return $origin;
        int $subStringIndex = $origin.indexOf( $delimiter );
        if( $subStringIndex == -1 ) return $origin;
        return $origin.substring( $includeDelimiter ? $subStringIndex : $subStringIndex + $delimiter.length() );
    }


    /**
     * 정상적인 이메일 형식인지 여부 반환해주는 함수
     * @param $email String 값
     * @return 스트링이 email 형식인지 알려주는 bool 값
     */
    static public boolean isEmailFormat( String $email )
    {
        // The whole address must match, and the last domain label needs at least two letters.
        String regExp = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
        return $email.matches( regExp );
    }


    /**
     * 패스워드가 영어와 숫자를 모두 포함하는지 반환해주는 함수
     * @param $password String 값
     * @return 패스워드에 영어와 숫자가 모두 있는지 알려주는 bool 값
     */
    static public boolean isPasswordWordAndNumber( String $password )
    {
        // The whole string must match, and '.' excludes line terminators, so a password with a
        // newline fails.
        String regExp = "((?=.*\\d)(?=.*[a-zA-Z]).{2,9999})";
        return $password.matches( regExp );
    }


    /**
     * 패스워드가 영어와 숫자를 모두 포함하고 길이 범위 안인지 반환해주는 함수
     * @param $password String 값
     * @return 패스워드에 영어와 숫자가 모두 있고 길이가 범위 안인지 알려주는 bool 값
     */
    static public boolean isPasswordWordAndNumberLimitLength( String $password, int $minLimit, int $maxLimit )
    {
        // The bounds are spliced into the regex, so minLimit must be non-negative and not above
        // maxLimit, or matches throws PatternSyntaxException.
        String regExp = "((?=.*\\d)(?=.*[a-zA-Z]).{"+$minLimit+","+$maxLimit+"})";
        return $password.matches( regExp );
    }


    /**
     * 특정한 사이즈로 Rect 사이즈 변환
     * @param $targetRect
     * @param $maxWidth
     * @param $maxHeight
     * @return
     */
    static public Rect scaleRect( Rect $targetRect, int $maxWidth, int $maxHeight )
    {
        Rect $scaleRect = new Rect();

        // The size is taken from right and bottom, so the result is always anchored at 0,0
        // whatever the source left/top.
        int $scaleWidth = $targetRect.right;
        int $scaleHeight = $targetRect.bottom;
        if( $scaleWidth > $maxWidth )
        {
            $scaleWidth = $maxWidth;
            // Height shrinks by the same ratio as width, truncated to int. For example, 400x300
            // with a 200 limit gives 200x150.
            $scaleHeight *= (float) $scaleWidth / $targetRect.right;
        }
        if( $scaleHeight > $maxHeight )
        {
            // This runs after the width step, so a size too tall after width fitting is narrowed
            // again and keeps the ratio.
            $scaleWidth *= (float) $maxHeight / $scaleHeight;
            $scaleHeight = $maxHeight;
        }

        $scaleRect.set( 0, 0, $scaleWidth, $scaleHeight );
        return $scaleRect;
    }


    static public class ISize
    {
        public int width = 0;
        public int height = 0;
        public ISize( int $width, int $height )
        {
            this.width = $width; this.height = $height;
        }
    }

    /**
     * 특정한 사이즈로 Size 사이즈 변환 밖으로 튀어나와도 상관 없음 ( 비율유지해서 )
     * @param $targetSize
     * @param $maxWidth
     * @param $maxHeight
     * @return
     */
    static public ISize scaleSize( ISize $targetSize, int $maxWidth, int $maxHeight )
    {
        int $scaleWidth = $targetSize.width;
        int $scaleHeight = $targetSize.height;
        if( $scaleWidth > $maxWidth )
        {
            $scaleWidth = $maxWidth;
            $scaleHeight *= (float) $scaleWidth / $targetSize.width;
        }
        if( $scaleHeight > $maxHeight )
        {
            $scaleWidth *= (float) $maxHeight / $scaleHeight;
            $scaleHeight = $maxHeight;
        }

        return new ISize( $scaleWidth, $scaleHeight );
    }

    /**
     * 특정한 사이즈로 Size 사이즈 변환 밖으로 튀어나와도 상관없음 ( 비율유지해서 )
     * @param $targetSize
     * @param $maxWidth
     * @param $maxHeight
     * @return
     */
    static public ISize zoomOut( ISize $targetSize, int $maxWidth, int $maxHeight )
    {
        int $zoomWidth = $targetSize.width;
        int $zoomHeight = $targetSize.height;

        // Width is always fitted to maxWidth first, which can enlarge as well as shrink. For
        // example, 100x50 into 400x300 gives 400x200. The source width must be non-zero.
        $zoomHeight = (int) ($zoomHeight * ((float) $maxWidth / $zoomWidth));
        $zoomWidth = $maxWidth;

        // Only if the width-fitted height overflows is it capped, and the width is scaled back
        // down to match.
        if( $zoomHeight > $maxHeight )
        {
            $zoomWidth *= (float) $maxHeight / $zoomHeight;
            $zoomHeight = $maxHeight;
        }

        return new ISize( $zoomWidth, $zoomHeight );
    }

    /**
     * 특정한 사이즈로 Bitmap 사이즈 변환
     * @param $sourceBitmap
     * @param $dstWidth
     * @param $dstHeight
     * @return
     */
    static public Bitmap scaleBitmap( Bitmap $sourceBitmap, int $dstWidth, int $dstHeight )
    {
        int width = $sourceBitmap.getWidth();
        int height = $sourceBitmap.getHeight();

        Matrix matrix = new Matrix();
        //resize the bit map
        matrix.postScale( ( (float) $dstWidth / width ), ((float) $dstHeight / height ) );

        // Scales to exactly the requested size, so the aspect ratio changes unless the caller
        // keeps it. Filtering smooths the result.
        return Bitmap.createBitmap( $sourceBitmap, 0, 0, width, height, matrix, true );
    }


    /**
     * Bitmap 에 코너 둥근 효과 넣어주기
     * @param bitmap
     * @param pixels
     * @return
     */
    static public Bitmap getRoundedCornerBitmap( Bitmap bitmap, float pixels )
    {
        Bitmap output = Bitmap.createBitmap( bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888 );
        Canvas canvas = new Canvas( output );

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
        final RectF rectF = new RectF( rect );

        paint.setAntiAlias( true );
        canvas.drawARGB( 0, 0, 0, 0 );
        paint.setColor( color );
        canvas.drawRoundRect( rectF, pixels, pixels, paint );

        // SRC_IN keeps source pixels only where the rounded rect was already drawn. The shape must
        // be drawn before the bitmap, and only its alpha matters, not its colour.
        paint.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
        canvas.drawBitmap( bitmap, rect, rect, paint );

        return output;
    }


    /**
     * Bitmap 에 원형 효과 넣어주기
     * @param $sourceBitmap
     * @return
     */
    static public Bitmap getCircleBitmap( Bitmap $sourceBitmap )
    {
        Bitmap $resultBitmap;

        int $width = $sourceBitmap.getWidth();
        int $height = $sourceBitmap.getHeight();
        // The shorter side sets the square. Source and destination rects are the same, so the
        // top-left square is kept, not the centre. For example, 300x200 keeps x 0..199.
        int $cutSize = $width > $height ? $height : $width;

        $resultBitmap = Bitmap.createBitmap( $cutSize, $cutSize, Bitmap.Config.ARGB_8888 );
        Canvas $canvas = new Canvas( $resultBitmap );

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect( 0, 0, $cutSize, $cutSize );

        paint.setAntiAlias(true);
        $canvas.drawARGB( 0, 0, 0, 0 );
        paint.setColor( color );
        $canvas.drawCircle( $cutSize / 2, $cutSize / 2, $cutSize / 2, paint );
        // As with rounded corners, the circle is drawn first so SRC_IN masks the bitmap to it.
        paint.setXfermode(new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ));

        $canvas.drawBitmap( $sourceBitmap, rect, rect, paint );


        return $resultBitmap;
    }


    static public Bitmap getViewScreenBitmap( View $targetView )
    {
        // The view must be laid out. A zero width or height makes createBitmap throw.
        Bitmap $returnBitmap = Bitmap.createBitmap( $targetView.getWidth(), $targetView.getHeight(), Bitmap.Config.ARGB_8888 );
        $targetView.draw( new Canvas( $returnBitmap ) );


        return $returnBitmap;
    }


    static public Bitmap getBitmapFromByte( byte[] $byteType )
    {
        // Null or empty input gives null, and undecodable bytes also give null from BitmapFactory.
        return $byteType == null || $byteType.length == 0 ? null : BitmapFactory.decodeByteArray( $byteType, 0, $byteType.length );
    }


    static public byte[] getBitmapByteJpeg( Bitmap $targetBitmap, int $quality )
    {
        ByteArrayOutputStream $outputStream = new ByteArrayOutputStream();
        $targetBitmap.compress( Bitmap.CompressFormat.JPEG, $quality, $outputStream );
        return $outputStream.toByteArray();
    }


    static public byte[] getBitmapBytePng( Bitmap $targetBitmap )
    {
        ByteArrayOutputStream $outputStream = new ByteArrayOutputStream();
        $targetBitmap.compress( Bitmap.CompressFormat.PNG, 100, $outputStream );
        return $outputStream.toByteArray();
    }


    static public byte[] getByteFromInputStream( InputStream $inputStream )
    {
        int $readLen;
        byte[] $buffer = new byte[1024];
        ByteArrayOutputStream $os;
        try
        {
            $os = new ByteArrayOutputStream();
            // Reads until end of stream. The caller still owns and closes the input stream.
            while( ( $readLen = $inputStream.read( $buffer ) ) != -1 )
            {
                $os.write( $buffer, 0, $readLen );
            }
            $os.flush();
            $os.close();
        }
        catch ( IOException $e )
        {
            $e.printStackTrace();
            return null;
        }

        return $os.toByteArray();
    }


    /**
     * 로컬 파일 바이트코드로 반환하는 함수
     * @param $targetFile 변경될 파일
     * @return byte 값
     * @throws IOException
     */
    static public byte[] getFileByte( File $targetFile ) throws IOException {
        InputStream $inputStream = new FileInputStream( $targetFile );

        long $fileLength = $targetFile.length();
        // A byte array is indexed by int, so longer files cannot be held.
        if ( $fileLength > Integer.MAX_VALUE ) {
            throw new IOException( "Could not completely read file " + $targetFile.getName() + " as it is too long (" + $fileLength + " bytes, max supported " + Integer.MAX_VALUE + ")" );
        }

        // Create the byte array to hold the data
        byte[] $bytes = new byte[ (int)$fileLength ];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read may return fewer bytes than asked, so the loop continues until the array is full or
        // the stream ends.
        while ( offset < $bytes.length && ( numRead=$inputStream.read( $bytes, offset, $bytes.length-offset ) ) >= 0 ) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if ( offset < $bytes.length ) {
            throw new IOException( "Could not completely read file " + $targetFile.getName() );
        }

        // Close the input stream and return bytes
        $inputStream.close();
        return $bytes;
    }


    /**
     * 비밀번호 8자이상 영어 숫자 확인
     * @param $targetString 검사할 값
     * @return 검사 결과 true
     */
    static public boolean checkWordAndNumber( String $targetString )
    {
        // 8자 이상 12자 이하, 영문 숫자 사용
        int inp_length = $targetString.length();
        // The 8–12 length bound is checked before the letter and digit scan. Other characters are
        // allowed and ignored.
        if( inp_length < 8 || inp_length > 12 ) return false;

        boolean $returnResult;

        char tempCh[] = $targetString.toCharArray();
        boolean $englishCheck = false, $numberCheck = false;

        for( int i = 0 ; i < tempCh.length ; i++ )
        {
            if( ( tempCh[ i ] >= 'A' && tempCh[ i ] <= 'Z' ) || ( tempCh[ i ] >= 'a' && tempCh[ i ] <= 'z' ) )
            {
                $englishCheck = true;
            }
            else if( Character.isDigit( tempCh[ i ] ) ) // 숫자 확인절!
            {
                $numberCheck = true;
            }
        }

        $returnResult = $englishCheck && $numberCheck;

        return $returnResult;
    }

    /**
     * MD5 값으로 해쉬 값 반환하는 함수
     * @param $targetStr 변환할 값
     * @return 16진수 문자열 해쉬 값 (실패 시 빈 문자열)
     */
    static public String getMD5Encode( String $targetStr )
    {
        String $result = "";
        try
        {
            MessageDigest digest = MessageDigest.getInstance( "MD5" );
            // Uses the platform default charset, so the same text can hash differently on devices
            // with other defaults.
            digest.update( $targetStr.getBytes() );

            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest())
            {
                // Masking with 0xFF avoids negative bytes giving "ffffff..". Single digits get a
                // leading zero, so 0x0A is "0a" and the result is always 32 hex characters on
                // success.
                String s = Integer.toHexString(b & 0xFF);
                if (s.length() == 1)
                {
                    sb.append('0');
                }
                sb.append(s);
            }
            $result = sb.toString();
        }
        catch ( Exception $e )
        {
            $e.printStackTrace();
        }
        return $result;
    }


    /**
     * 랜덤한 알파벳 / 숫자로 이루어진 string 반환하는 함수
     * @param length 생성할 길이
     * @return 랜덤 string
     */
    static public String getRandomString( int length )
    {
        String lines = "abcdefghijklmnopqrstuvwxyz1234567890";
        char[] characters = lines.toCharArray();
        StringBuilder sb = new StringBuilder();
        Random random = new Random();
        for( int i = 0 ; i < length ; i++ )
        {
            // Lowercase letters and digits only. A length of zero or less gives "".
            sb.append( characters[ random.nextInt( characters.length ) ]);
        }

        return sb.toString();
    }

    /**
     * 랜덤한 0 ~ 999999999 미만 랜덤값 반환 함수
     * @return 랜덤한 Integer
     */
    static public int getRandomInt()
    {
        // Range is 0 to 999999998, both ends included.
        return (int) (Math.random() * 999999999);
    }

    /***
     * 랜덤한 $min~$max 까지 랜덤값 반환 함수
     * @param $min 최소 범위
     * @param $max 최대 범위
     * @return 랜덤한 integer
     */
    static public int getRandomIntRange( int $min, int $max )
    {
        if($max==$min)return $min;
        if($max<$min){int $temp= $max;$max=$min;$min=$temp;}
        int p=0;
        if($min<0){p=-$min;$min=0;$max+=p;}
        // Negative ranges are shifted to start at zero and shifted back at the end. For example,
        // min=-3 and max=2 give p=3, draw from 0..5, and return -3..2. Both ends are inclusive,
        // and swapped bounds are reordered first.
        int r = (int)( Math.random() * ( $max-$min+1 ) + $min );
        return r - p;
    }

    /**
     * 클립보드에 문자열 복사하는 함수
     * @param $com Context
     * @param $targetStr 복사될 텍스트
     */
    static public void clipBoardText( Context $com, String $targetStr )
    {
        android.content.ClipboardManager $clipboard = (android.content.ClipboardManager) $com.getSystemService( Context.CLIPBOARD_SERVICE );
        android.content.ClipData $clip = android.content.ClipData.newPlainText( "label", $targetStr );
        $clipboard.setPrimaryClip( $clip );
    }

}
