/*
 * Draws text with bitmap fonts cut from image atlases, and loads those fonts, a table of 72 texts
 * and the numbered PNG images from application resources. It also turns touches on registered
 * button rectangles and on the bottom bar into key codes for StateManager. initFonts(0) must run
 * before initFonts(1) or initFonts(2), and loadTextHeader must run before loadStrings, which reads
 * its offsets. Measuring, wrapping and drawing all read the shared static font state (currentFont,
 * currentImage, glyphMetrics, charIndex), so the font and atlas must be chosen first. Inside text,
 * '§', '\n' and any character carrying the 0x4000 bit end a line; wrapText inserts the last two
 * kinds and the drawing, measuring and counting methods honour them. The remaining static methods
 * pass ticks, painting, keys and text on to StateManager.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <code>TextRenderer</code> - rysowanie tekstu czcionkami bitmapowymi,
 * obsługa przycisków dotykowych i przekazywanie zdarzeń do StateManager.
 */
public final class TextRenderer {
    
    /** Wysokość pojedynczej linii tekstu. 
        0 - mała czcionka
        1 - średnia czcionka
    */
    public static byte[] lineHeight = { 8, 8 };
    
    /** O ile punktów należy przesunąć znak w pionie względem linii bazowej. */
    public static byte[] baselineOffset = { -3, -3 };
    
    /** Pionowy odstęp między liniami. */
    public static byte[] lineSpacing = { 5, 6 };
    
    /** Metryki glifów, po 7 bajtów na glif:
        <ul>
        <li>0 - pozycja X glifu na atlasie
        <li>1 - pozycja Y glifu na atlasie
        <li>2 - szerokość obszaru glifu
        <li>3 - wysokość obszaru glifu
        <li>4 - przesunięcie X
        <li>5 - przesunięcie Y
        <li>6 - przesunięcie pióra po narysowaniu glifu
        </ul>
    */
    public static byte[][] glyphMetrics;  
    
    /* Tablica konwertująca znaki na indeksy glifów:
        0: mała czcionka
        1: średnia czcionka
    */
    public static byte[][] charIndex;
    
    /** Szerokości (w pixelach) znaku spacji. */
    public static byte[] spaceWidth = { 4, 6 };
    
    /** Numer aktualnie używanej czcionki. */
    public static int currentFont;
    
    /** Numer obrazka (atlasu czcionki) z tablicy images. */
    public static int currentImage;
    
    /** Offsety kolejnych tekstów w pliku z tekstami. */
    public static short[] stringOffsets; 
    
    /** Tablica wczytanych tekstów. */
    public static String[] strings;
        
    /** Ścieżki plików png z obrazkami. */
    public static final String[] imagePaths = { 
        "/0.png",
        "/1.png",
        "/2.png",
        "/3.png",
        "/4.png",
        "/5.png",
        "/6.png",
        "/7.png",
        "/8.png",
        "/9.png",
        "/10.png",
        "/11.png",
        "/12.png",
        "/13.png",
        "/14.png",
        "/15.png",
        "/16.png",
        "/17.png",
        "/18.png",
        "/19.png",
        "/20.png",
        "/21.png",
        "/22.png",
        "/23.png",
        "/24.png",
        "/25.png",
        "/26.png",
        "/27.png",
        "/28.png",
        "/29.png",
        "/30.png",
        "/31.png",
        "/32.png",
        "/33.png",
        "/34.png",
        "/35.png",
        "/36.png",
        "/37.png",
        "/38.png",
        "/39.png",
        "/40.png",
        "/41.png",
        "/42.png",
        "/43.png",
        "/44.png",
        "/45.png",
        "/46.png",
        "/47.png",
        "/48.png",
        "/49.png",
        "/50.png",
        "/51.png",
        "/52.png",
        "/53.png",
        "/54.png",
        "/55.png",
        "/56.png",
        "/57.png",
        "/58.png",
        "/59.png",
        "/60.png",
        "/61.png",
        "/62.png",
        "/63.png",
        "/64.png",
        "/65.png",
        "/66.png",
        "/67.png",
        "/68.png",
        "/69.png",
        "/70.png",
        "/71.png",
        "/72.png",
        "/73.png"
    };
    
    /** Tablica z obrazkami. */
    public static Image[] images;
    
    /** Ustawiane przy naciśnięciu ekranu. */
    public static boolean pointerActive;
    
    /** Aktualna lub ostatnia pozycja X wskaźnika. */
    public int pointerX;
    
    /** Aktualna lub ostatnia pozycja Y wskaźnika. */
    public int pointerY;
    
    
    /**
     * Reference point for isTap: a move of more than 13 pixels on either axis from it to
     * pointerX/pointerY is no longer a tap.
     */
    public int lastX;
    
    public int lastY;
    
    
    /**
     * Cleared on each press and set by onPointerDrag once the pointer leaves the tap box; while
     * set, isTap reports false, so a release does not fire the bottom-bar keys.
     */
    public boolean moved = false;
    
     
    // x | y | w | h | action | pressed
    // 6 parametrów
    public static int[] buttons;
    
    /**
     * Number of six-int records in use in buttons; addButton writes at this slot, and the lookups
     * scan only this many. The array has room for 16 records.
     */
    public static int buttonCount;
    
    /**
     * Set to the most recently constructed renderer.
     */
    public static TextRenderer instance;
    
    public static String smsNumber;
    public static String smsCode;
    public static String smsPrice;

    /**
     * Chooses both the glyph tables (font id 0 or 1) and the index into images of the atlas that
     * drawString cuts glyphs from. The glyph metrics hold positions on that atlas, so the two must
     * belong together.
     */
    public static void setFontAndImage(int fontId, int imageId) {
        currentFont  = fontId;
        currentImage = imageId;
        
    }
    
    public static void setFont(int fntId) {
        currentFont = fntId;
    }
    
    /**
     * Mode 0 allocates the two font slots and must run first, because loadFont writes into them.
     * Mode 1 loads the small font into slot 0, and mode 2 loads the medium font into slot 1. Other
     * modes do nothing.
     */
    public static void initFonts(int mode) {
        switch (mode) {
        
        case 0:
            // Both slots start null and stay null until their font loads; measureText and wrapText
            // test for this before using a slot.
            glyphMetrics = new byte[2][]; 
            charIndex    = new byte[2][];
            return;

        case 1:
            loadFont(0, "/font_small");
        return;
            
        case 2:
            loadFont(1, "/font_medium");

            // Only mode 2 changes the current font; mode 1 leaves currentFont as it was.
            currentFont = 1;
        break;
        }
    }
            
    // Zamienia kod znaku na pozycję w tablicy charIndex
    private static int charToIndex(int c) {
        // Code points up to 191 map to themselves, and Cyrillic 1025..1105 is packed right after
        // them at 192..272 (1040 - 833 = 207). Six single code points take 273..278, and anything
        // else falls back to the slot of '?' (63). Every result is therefore below 279, the size
        // of each charIndex table.
        if (c <= 191)                  return c;
        else if (c >= 1025 && c <= 1105) return c - 833;

        else if (c == 8211) return 273;
        else if (c == 8212) return 274;
        else if (c == 8220) return 275;
        else if (c == 8221) return 276;
        else if (c == 8222) return 277;
        else if (c == 8364) return 278; // EURO
         
        // nieznany znak -> '?'
        return 63;
    }
    
    private static void loadFont(int fontId, String path) {
                                                                          
        // One slot for each charToIndex result (0..278). The -1 fill, read back as an unsigned
        // byte, is 255, the value every reader treats as a missing glyph.
        charIndex[fontId] = new byte[279];
        
        for (int i = 0; i < charIndex[fontId].length; i++) {
            charIndex[fontId][i] = -1; // wypełnij pustymi indeksami
        }
        
        DataInputStream dis = null;
        InputStream is = null;
        try {      
            
            is = new Object().getClass().getResourceAsStream(path+".bin");
            // A missing resource leaves every slot of this font empty and its metrics slot null,
            // so measureText returns -1 and wrapText returns null for it.
            if (is == null) return;
            
            // Wczytujemy glify
            dis = new DataInputStream(is);
            // File layout: an unsigned 16-bit glyph count, then for each glyph a 16-bit code point
            // followed by seven metric bytes in the order documented on glyphMetrics.
            int count = dis.readUnsignedShort();
            glyphMetrics[fontId] = new byte[count * 7];
                        
            for (int i = 0; i < count; i++) {
                 
                int unicodeChar =  dis.readUnsignedShort();
                int index       = charToIndex(unicodeChar);
                
                glyphMetrics[fontId][i * 7 + 0] = (byte)dis.read();
                glyphMetrics[fontId][i * 7 + 1] = (byte)dis.read();
                glyphMetrics[fontId][i * 7 + 2] = (byte)dis.read();
                glyphMetrics[fontId][i * 7 + 3] = (byte)dis.read();
                glyphMetrics[fontId][i * 7 + 4] = (byte)dis.read();
                glyphMetrics[fontId][i * 7 + 5] = (byte)dis.read();
                glyphMetrics[fontId][i * 7 + 6] = (byte)dis.read();
                                 
                // Glyph numbers are stored as bytes and read back with & 0xFF. A later glyph that
                // maps to the same slot replaces an earlier one.
                charIndex[fontId][index] = (byte)i;
                
                // Druga wersja tej samej literki, żeby wielkość liter nie miała znaczenia
                int index2 = charToIndex(
                             PhotoFrameCanvas.toLowerChar(unicodeChar));
                             
                // This runs for every glyph, so the last glyph loaded whose lowered code maps to a
                // slot owns that slot.
                charIndex[fontId][index2] = (byte)i;
            }
            
        } 
        
        catch (Exception ex) {
            // błąd odczytu czcionki - pozostaje niewczytana
        } 
        finally {
            // Both the wrapper and the raw resource stream are closed, whether or not reading
            // failed.
            PhotoFrameCanvas.closeStream(dis);
            PhotoFrameCanvas.closeStream(is);
        }
    }
    
    /**
     * Wczytuje nagłówek pliku z tekstami (offsety tekstów).
     * <p>Musi być wykonana przed loadStrings.
     * @param path Ścieżka do pliku
     */
    public static void loadTextHeader(String path) {
                
        // Entries i-1 and i bound text i, so entry 71 is where the last text ends. The array is
        // allocated before the resource lookup, so a missing file leaves every offset at zero and
        // every text empty.
        stringOffsets = new short[72];
                          
        DataInputStream dis = null;
        InputStream is     = null;
        
        try {
                    
            is = new Object().getClass().getResourceAsStream(path);
            if (is == null) return;
            
            // Pierwsze 2 bajty to wersja formatu (obsługiwana tylko 0)
            dis = new DataInputStream(is);
            // Any other format value also leaves all offsets at zero.
            int format = dis.readUnsignedShort();
            if (format == 0) {
                for (int i = 0; i < 72; i++) {
                    // The short cast keeps offsets up to 32767 positive.
                    stringOffsets[i] = (short)dis.readUnsignedShort();
                } 
            }
            
        } 
        catch (Exception ex) {
            // błąd odczytu nagłówka
        } 
        finally {
            
            PhotoFrameCanvas.closeStream(dis);
            PhotoFrameCanvas.closeStream(is);
        }
    }
    
    /**
     * Texts are stored one byte per character. 253 stands for the '§' line-break marker, and bytes
     * 161..255 are moved into the Cyrillic block: 176 becomes 1040, which charToIndex then maps to
     * slot 207. All other bytes are taken as code points unchanged.
     */
    private static char toGlyphChar(int raw) {
        if (raw == 253) return '§';
        if (raw > 160) raw += 864;  // bajty powyżej 160 to cyrylica
        return (char)raw;
    }
        
    /**
     * Wczytuje teksty z pliku, korzystając z offsetów z loadTextHeader.
     */
    public final void loadStrings(String path) {

        // Slot 0 is never filled; measureStringAt, wrapStringAt and drawStringAt treat references
        // of 0 and below as "no text".
        strings = new String[72];
        InputStream is = null;
        
        try {                        
                        
            is = new Object().getClass().getResourceAsStream(path);
            if (is == null) return;
                                
            // 146 bytes: the 2-byte format word plus the 72 two-byte offsets read by
            // loadTextHeader.
            is.skip(146); // pominięcie nagłówka
            
            // zamieniamy bajty na chary
            int c;
            int offset = 0;
            // The buffer holds the texts up to the last offset, whatever available() reports,
            // which a resource stream may give as less than it holds.
            char[] chars = new char[ stringOffsets[71] ];
            
            // Stops at the end of the buffer or of the stream. A short stream leaves the remaining
            // slots as '\0' characters.
            while(offset < chars.length && (c = is.read()) != -1) {
                chars[offset] = toGlyphChar(c);
                offset++;
            }
            
            // Text i runs from offset i-1 up to offset i. For example, offsets 0, 12 and 30 give
            // text 1 as chars 0..11 and text 2 as chars 12..29. A decreasing pair throws and ends
            // the loop, leaving the later texts null.
            for (int i = 1; i < 72; i++) {
                int strOffset  = stringOffsets[i - 1];
                int strLength  = stringOffsets[i] - stringOffsets[i - 1];
                strings[i] = new String(chars, strOffset, strLength);
                
                // Clears PhotoFrameCanvas.updating at texts 18, 36 and 54.
                if (i % 18 == 0) {
                    PhotoFrameCanvas.updating = false;
                }
            }
                        
        } 
        
        
        catch (Exception ex) {
            // błąd odczytu tekstów
        } 
        
        finally {
            
            PhotoFrameCanvas.closeStream(is);
        }
    }
    
    /**
     * Zwraca szerokość tekstu o danym indeksie.
     * @param reference indeks tekstu
     * @return szerokość w pikselach
     */
    public static int measureStringAt(int reference) { 
        
        // References of 0 and below measure as 0 without touching strings.
        if (reference <= 0) return 0;    
        else                return measureText( strings[reference] );
    }
    
    public static int measureText( String text ) {
            
        // -1 means there is nothing to measure: no text, fonts not initialised, or the current
        // font not loaded.
        if (text == null) { return -1; }
        else if (glyphMetrics == null) { return -1; }
        else if (glyphMetrics[currentFont] == null) { return -1; }
        
        int totalWidth  = 0;
        int lineWidth   = 0;
        int fontId      = currentFont;
        int length      = text.length();
                
        byte[] indexes = charIndex[fontId];          // unsigned byte
        byte[] glyphs  = glyphMetrics[fontId];
            
        for (int i = 0; i < length; i++) {
                                                 
            char c = text.charAt(i);
            
            // Spaces use the fixed width of the font, not a glyph.
            if (c == ' ') {
                lineWidth += spaceWidth[fontId];
                
            } else if (c == '§') {
                // '§' closes the line; the widest line so far is kept in totalWidth.
                totalWidth = lineWidth > totalWidth? lineWidth : totalWidth; // max
                lineWidth = 0; // new line
                
            } else {
                
                // bit 0x4000 oznacza znak zaczynający nową linię
                if ((c & 0x4000) != 0) {   totalWidth = lineWidth > totalWidth? lineWidth : totalWidth;
                                               lineWidth = 0;
                                               // The flag is removed before the lookup, so the
                                               // character itself is measured as the first one on
                                               // the new line.
                                               c &= ~ 0x4000;
                }

                // 255 is the -1 fill that loadFont leaves for characters the font lacks.
                int index = indexes[charToIndex(c)] & 0x00FF; // unsigned

                // A missing glyph counts as 6 pixels here, the same advance drawString gives it.
                if (index == 255) {
                    
                    lineWidth += 6; 
                    
                } else if (i == length - 1) {
                    // ostatni znak - liczy się tylko jego szerokość
                    lineWidth += glyphs[index * 7 + 2];
                } else {
                    // Every other glyph adds its pen advance (byte 6). Only the last character of
                    // the whole text adds its box width (byte 2) instead. For example, advances 5
                    // and 6 and a final box width of 4 give 5 + 6 + 4 = 15.
                    lineWidth += glyphs[index * 7 + 6];
                }
              }
        }
        
        // For multi-line text this returns the widest line, the final one included.
        if (totalWidth > lineWidth)
            return totalWidth;
        return lineWidth;
    }
  
    public static String wrapStringAt(int reference, int wrapWidth) {
        // References of 0 and below give an empty string rather than null.
        if (reference <= 0) return "";
        else                return wrapText(strings[reference], wrapWidth);
    }

    /**
     * Zawija tekst do zadanej szerokości, wstawiając znaczniki nowej linii.
     * @param text tekst do zawinięcia
     * @param wrapWidth szerokość w pikselach
     * @return zawinięty tekst
     */
    public static String wrapText(String text, int wrapWidth) {
        // Wrapping starts with an empty current line.
        return wrapText(text, wrapWidth, 0);
    }

    /**
     * lineWidth is the width already used on the current line. The result is a copy in which
     * spaces at break points have become '§'. A word wider than the line gets the 0x4000 bit on
     * one of its characters so it breaks there. The input string is left unchanged.
     */
    private static String wrapText(String text, int wrapWidth, int lineWidth) {
        if ( text == null ) {
            return null;
        } else if ( glyphMetrics == null ) {
            return null;
        } else if ( glyphMetrics[currentFont] == null ) {
            return null;
        } else if ( wrapWidth < 10 ) { // za mała szerokość
            // Widths under 10 pixels return the text unwrapped.
            return text;
        }

        // One pixel of slack, so a line exactly wrapWidth wide still passes the > test below.
        wrapWidth += 1;
        try {
            int length         = text.length();
            int wordWidth      = 0;
            int fontId         = currentFont;
            char[] chars       = text.toCharArray();
                        
            // Metryczki
            byte []indexes     = charIndex[fontId];        // unsigned byte
            byte []glyphs      = glyphMetrics[fontId];
            
            for (int i = 0; i < length; i++) {
                // Carriage returns add no width and do not start a word.
                if (chars[i] == '\r') {continue;}

                // Początek słowa - sprawdzamy, czy zmieści się w linii
                else if (chars[i] == ' '
                    || i == 0
                    || chars[i] == '\n'
                    || chars[i] == '§'
                    || (chars[i] & 0x4000) != 0
                ) {
                    
                    // Scans from the character after the break point to the next space, '\n' or
                    // '§', summing pen advances. The scan also stops once the sum passes the line
                    // width, so k then marks the end of the part that fits.
                    int k = i + 1;
                    wordWidth = 0;
                    
                    // Mierzymy szerokość następnego słowa
                    if (k < length) {
                        do {
                            
                            if (chars[k] == ' ') break;
                            if (chars[k] == '\n') break;
                            
                            if (chars[k] == '§') break;
                            
                            // Tested before the next character is added, so the sum can pass
                            // wrapWidth by one glyph before the scan stops.
                            if (wordWidth > wrapWidth) break; // słowo szersze niż linia

                            if (chars[k] == '\r') continue;
                            // A glyph the font lacks (index 255) is 6 pixels wide, as in measureText.
                            else if ((indexes[charToIndex(chars[k])] & 0x00FF) == 255) wordWidth += 6;
                            else wordWidth += glyphs[(indexes[charToIndex(chars[k]) ] & 0x00FF)* 7 + 6];
                            
                        } while ( ++k < length);
                    }
                    
                    // The word does not fit after the current line plus one space. For example,
                    // lineWidth 40, wordWidth 30, space 4 and wrapWidth 70 (71 with the slack)
                    // give 74 > 71, so a break goes here. If the word alone is wider than the
                    // line, the character two before where the scan stopped gets the 0x4000 bit
                    // and starts a new line.
                    if (lineWidth + wordWidth + spaceWidth[fontId] > wrapWidth) {
                        
                        // słowo za długie - łamiemy je w środku
                        if (wordWidth > wrapWidth) chars[k - 2] |= 0x4000;
                                
                        // Only a space is rewritten into '§'. At i == 0 or at an existing marker
                        // nothing changes, and a space that ends the text stays a space.
                        if (chars[i] == ' '
                            && i != length - 1
                        ) {
                            chars[i] =  '§' ;
                        }
                    } else if (chars[i] == ' ') {
                        // When the word fits, its leading space adds to the current line.
                        lineWidth += spaceWidth[fontId];
                    }
                }
                
                // Adds the advance of ordinary characters only. Break markers, spaces and
                // characters carrying 0x4000 add nothing here.
                if ( chars[i] != '\n' &&
                     chars[i] != '§' &&
                     chars[i] != ' ' &&
                     (chars[i] & 0x4000) == 0
                ) {
                    if ((indexes[charToIndex(chars[i])] & 0x00FF) == 255) lineWidth += 6;
                    else lineWidth += glyphs[(indexes[charToIndex(chars[i])] & 0x00FF) * 7 + 6];
                }  

                if (chars[i] == '\n' || chars[i] == '§' ||
                    (chars[i] & 0x4000) != 0) {
                    // Any line break, original or inserted above, restarts the width count at
                    // zero.
                    lineWidth = 0;
                }
            }

            return new String(chars);

        } catch ( Exception ex ) {
            // Falls back to the unwrapped text on any failure.
            return text;
        }
    }
    
    /**
     * Rysuje tekst linia po linii, każdą wyśrodkowaną względem startX.
     * @return liczba narysowanych linii
     */
    public static int drawLines( Graphics g, String text, int startX, int startY ) {
        
        // A null text counts as one line and draws nothing.
        if ( text == null ) return 1;

        int lineCount      = 0; 
        int posX           = startX;
        int posY           = startY;
        
        int length = text.length();
        
        String line = "";
        
        for ( int i = 0; i < length ; i++ ) {
            
            char c = text.charAt( i );
            
            // A line ends at '§', '\n', a flagged character or the last character of the text.
            if (c == '§' ||
                (c & 0x4000) != 0 ||
                c == '\n' ||
                i == length - 1) {

                // The final character is added to the line even when it is itself a break marker,
                // unless it is flagged.
                if (i == length - 1 && (c & 0x4000) == 0) {
                    line = line + c;
                }
                
                lineCount++;
        
                int textCenterAlpha = 2;      
                // Centres the line on startX by shifting it left by half its measured width; width
                // 40 at startX 120 draws from x = 100. An unloaded font measures -1, and -1 / 2 is
                // 0, so the line is not shifted.
                posX = startX - measureText(line) / textCenterAlpha;

                drawString(g, line, posX, posY);
                                
                // Each line moves down by the font's height plus spacing: 8 + 6 = 14 pixels for
                // the medium font.
                posY += lineHeight[currentFont] + lineSpacing[currentFont];
                
                line = "";

                if ((c & 0x4000) != 0) {
                    
                    // A flagged character ends the current line and starts the next one, with the
                    // flag cleared, as in drawString. As the final character it is drawn at once.
                    line = line + (char)(text.charAt( i ) & ~0x4000);
                    if (i == length - 1) {
                        lineCount++;
                        drawString(g, line, startX - measureText(line) / textCenterAlpha, posY);
                    }
                }
            } else {
                line = line + c;
            }
        }
        
        return lineCount;
    }  
    
    /**
     * References of 0 and below draw nothing and report 0 lines.
     */
    public static int drawStringAt( Graphics g, int reference, int posX, int posY) {
        if ( reference <= 0 ) return 0;
        else                  return drawString( g, strings[reference], posX, posY);
    }
    
    /**
     * Rysuje tekst bieżącą czcionką.
     * @return liczba linii
     */
    public static int drawString( Graphics g, String text, int posX, int posY ) {
                                    
        // Every line break returns to this x, so all lines are left-aligned to posX.
        int startX       = posX;        
        int lineCount      = 1;
       
        // A null text reports 0 lines, unlike drawLines and countLines, which report 1.
        if (text == null) return 0;
        
        int fontId = currentFont;        
        int length = text.length();       
        
        byte[] glyphs =          glyphMetrics[fontId];
        byte[] indexes = charIndex[fontId];
        
        // The atlas chosen by setFontAndImage; loadImage must already have loaded it.
        Image texture = images[currentImage];
        
        for ( int i = 0; i < length; i++ ) {
            char c = text.charAt( i );
            
            // Carriage returns add no width and no line.
            if (c == '\r') continue;
            
            else if ( c == ' ' ) {
                posX += spaceWidth[ fontId ];
                
            } else {
                
                if ( c == '§' || c == '\n' || (c & 0x4000) != 0) {
                
                    posX = startX;
                    posY += lineHeight[fontId] + lineSpacing[fontId];                
                    lineCount++;
                    
                    // Stops once a line starts below the screen and returns the lines counted so
                    // far.
                    if (posY > PhotoFrameCanvas.screenHeight)
                        return lineCount;
                    
                    // Plain markers are used up here. A flagged character is drawn, without its
                    // flag, as the first glyph of the new line.
                    if ( (c & 0x4000) == 0 ) {
                        continue;
                    }
                    
                    else c &= ~ 0x4000; // znak rozpoczynający nową linię
                }

                // Lines starting more than one line height above the top edge are not drawn, and
                // their glyphs add no advance.
                if (posY >= - lineHeight[fontId]) {

                    int glyph = charToIndex( c );
                    int index = (indexes[glyph] & 0x00FF);

                    if (index == 255) {
                        
                        posX += 6;
                        
                    } else {
                    
                        int offset = index * 7;
                        int textureOfsX    =  (int)(glyphs[offset + 0] & 0x00FF); 
                        int textureOfsY    =  (int)(glyphs[offset + 1] & 0x00FF);
                        int clipWidth      =  (int)glyphs[offset + 2];
                        int clipHeight     =  (int)glyphs[offset + 3]; 
                        int lineWidth      =  (int)glyphs[offset + 4];
                        // Vertical placement adds the per-font baseline shift to the glyph's own
                        // offset; for example, 2 + (-3) = -1.
                        int baselineOffset2 = (int)glyphs[offset + 5] + baselineOffset[currentFont]; 
                        int glyphWidth     = (int)glyphs[offset + 6];

                        // The clip is exactly the glyph's box on screen, so drawing the whole
                        // atlas shows only this glyph.
                        g.setClip(
                            posX   + lineWidth, 
                            posY  + baselineOffset2, 
                            clipWidth, 
                            clipHeight
                        );

                        // The atlas is placed so its point (textureOfsX, textureOfsY) lands on the
                        // clip's top-left corner; MIDP reads anchor 0 as top-left.
                        g.drawImage(texture,
                            posX - textureOfsX + lineWidth,
                            posY  - textureOfsY +  baselineOffset2,
                            0 );


                        // The pen moves by the glyph's advance, not by its box width.
                        posX += glyphWidth;
                    }
                }
            }
        }
        
        return lineCount;
    } // drawString
    
    /**
     * Liczy linie w tekście bez rysowania.
     * 
     * @param text
     *    Tekst.
     * 
     * @return Liczba linii w tekście.
     */
    public static int countLines(String text) {
                
        // A null text counts as one line, as in drawLines.
        if ( text == null ) return 1;
        
        int lineCount  = 1;
        int length     = text.length();
                
        for ( int i = 0; i < length ; i++ ) {
            char c          = text.charAt( i );
            // 0 stands in when there is no previous or next character.
            char prev_char = i > 0 ? text.charAt( i - 1 ) : 0;
            char next_char = i < length - 1 ? text.charAt(i+1) : 0;

            // "\r\n" liczy się jako jedna nowa linia
            if (
            c == '§' ||
            (c & 0x4000) != 0 ||
            ( c == '\n' && prev_char != '\r' ) ||
            c == '\r'
            ) { 
                // Each '§', flagged character, '\r' and lone '\n' adds a line. In "\r\n" only the
                // '\r' counts, because the prev_char test skips the '\n' after it.
                lineCount++;
            }
        }
        
        return lineCount;
    } 
    
    /** Ładuje obraz o danym numerze.
     * 
     * @param reference indeks (numer) tablicy obrazów.
     */    
    public static void loadImage(int reference) {

        // On first use, images is sized to hold one slot per entry of imagePaths.
        int l = imagePaths.length; 
        
        if ( images == null ) 
            images = new Image[l];
        
        try {
            
            // An image already loaded is kept. A failed load leaves its slot null, and the load is
            // tried again on the next call.
            if ( images[reference] == null ) {
                
                images[reference] = Image.createImage( imagePaths[reference] );
            }
        } catch ( Exception ex ) {
            // błąd ładowania obrazka
        }
    }

    /** Dodaje nowy przycisk dotykowy.
     * @return indeks przycisku
     */
    public static int addButton( int l, int t, int w, int h, int action ) {
        
        // Room for 16 buttons of six ints each: left, top, width, height, action and a pressed
        // flag.
        if ( buttons == null ) buttons = new int[ 16 * 6 ];
        
        buttons[ buttonCount * 6 + 0 ] = l;
        buttons[ buttonCount * 6 + 1 ] = t;
        buttons[ buttonCount * 6 + 2 ] = w;
        buttons[ buttonCount * 6 + 3 ] = h;
        buttons[ buttonCount * 6 + 4 ] = action;
        // The pressed flag starts cleared.
        buttons[ buttonCount * 6 + 5 ] = 0;

        buttonCount++;
        
        // Returns the slot just filled.
        return buttonCount - 1;
    }

    // Zwraca indeks przycisku pod punktem (x, y) lub -1
    private static int findButton(int x, int y) {
        
        // When buttons overlap, the first added wins. Edges are inclusive on the left and top and
        // exclusive on the right and bottom, so l = 10 and w = 20 cover x 10..29.
        for ( int i = 0; i < buttonCount; i++ ) {
            int l, t, w, h;
            
            l = buttons[ i * 6 + 0 ];
            t = buttons[ i * 6 + 1 ];
            w = buttons[ i * 6 + 2 ];
            h = buttons[ i * 6 + 3 ];
                        
            if ( 
                 x >= l && 
                 y >= t && 
                 x < l + w && 
                 y < t + h
            ) {               
                return i;
            }
        }
        
        return -1;
    }

    /**
     * Szuka przycisku o danej akcji.
     * @param action
     * @return indeks przycisku lub -1
     */
    public static int findButtonById(int action) { 
        // Returns the first button with this action.
        for (int i = 0; i < buttonCount; i++) {
            if (buttons[i * 6 + 4] == action) {
                return i;
            }
        }
        return -1;
    }
    
    /** 
     * Zwalnia wszystkie przyciski.
     */
    public final void resetButtons() {
                
        // Clears every pressed flag, then requests a repaint so the screen shows the change.
        for ( int i = 0; i < buttonCount; i++ ) {
            buttons[ i * 6 + 5 ] = 0;
        }
        repaintScreen();
    }
        
    public final void onPointerPress() {
        
        // pointerX and pointerY must be set before this call. Clearing moved makes each gesture
        // start as a tap.
        pointerActive = true;
        moved         = false;
        
        // A press on a button only marks it pressed and repaints; a press elsewhere goes on to
        // StateManager.
        int i = findButton( pointerX, pointerY ); 
       
        if ( i != -1 ) {

            buttons[ i * 6 + 5 ] = 1;
            repaintScreen();
            return;
        }
        
        StateManager.forwardPointerPress();
    }
    
    public final void onPointerRelease() {
        
        int i = findButton(pointerX, pointerY);
        
        // Fires only if the release lands on a button that is still marked pressed. Actions 0..7
        // map to fixed key codes; any other action sends nothing but still clears the buttons.
        if ( i != -1 && buttons[ i * 6 + 5 ] == 1 ) {   
            
            switch ( buttons[ i * 6 + 4 ] ) {
   
                case 0: 
                StateManager.forwardKeyPress(3);
                break;   
                
                case 1:
                StateManager.forwardKeyPress(1);
                break;          
                
                case 2:
                StateManager.forwardKeyPress(4);
                break;    
                
                case 3: 
                StateManager.forwardKeyPress(13);
                break;

                case 4:
                StateManager.forwardKeyPress(19);
                break;

                case 5:
                StateManager.forwardKeyPress(2);
                break;

                case 6:
                StateManager.forwardKeyPress(17);
                break;
                
                case 7:
                StateManager.forwardKeyPress(11);
                break;
            }
            
            // Clears all pressed flags, and the release is not passed on to StateManager.
            resetButtons();
            return;
        }
        
        // A release off a pressed button also clears every pressed flag.
        resetButtons();

        // Dotknięcie dolnego paska działa jak klawisze
        if ( isTap() ) {
            // On a tap, the bottom-bar zones each send one key and consume the release: the left
            // third, the right third, and the middle third only on the camera screen.
            if (inLeftZone()) {
                StateManager.forwardKeyPress(7);
                return;
            }
            if (inRightZone()) {
                StateManager.forwardKeyPress(6);
                return;
            }
            if (StateManager.currentIndex == CameraScreen.screenId &&
                inCenterZone()) {
                StateManager.forwardKeyPress(5);
                return;
            }
        }
        
        // Everything else, drags included, reaches StateManager as a pointer release.
        StateManager.forwardPointerRelease();
    }
    
    /**
     * The drag is passed on before the tap test. Once the pointer leaves the 13-pixel tap box,
     * moved stays true until the next press.
     */
    public final void onPointerDrag(int x, int y) {
        StateManager.forwardPointerDrag(x, y);
        
        if (!isTap()) {
            moved = true;
        }
    }
    
    /**
     * Uses the same action-to-key mapping as onPointerRelease, but clears no pressed flags and
     * does not repaint. Off a pressed button it does nothing.
     */
    public final void onPointerTap() {
        
        int i = findButton(pointerX, pointerY);
        
        if ( i != -1 && buttons[ i * 6 + 5 ] == 1 ) { 
            
            switch ( buttons[ i * 6 + 4 ] ) {
           
                case 0: 
                StateManager.forwardKeyPress(3);
                break;
                
                case 1:
                StateManager.forwardKeyPress(1);
                break;          
                
                case 2:
                StateManager.forwardKeyPress(4);
                break;
                
                case 3: 
                StateManager.forwardKeyPress(13);
                break;

                case 4:
                StateManager.forwardKeyPress(19);
                break;

                case 5:
                StateManager.forwardKeyPress(2);
                break;
 
                case 6:
                StateManager.forwardKeyPress(17);
                break;
                
                case 7:
                StateManager.forwardKeyPress(11);
                break;
            }
        }
    }
    
    private boolean inLeftZone() {
       
    // The zone starts 5 pixels above the bottom bar: a screen 320 high with a bar of 40 gives y
    // from 275 up to 319.
    int bottomBarTop =  PhotoFrameCanvas.screenHeight
        - StateManager.bottomBarHeight - 0 - 5;
        
        // Left third: screenWidth / 3 rounds down, so a width of 240 gives x 0..79.
        if (
            pointerX >= 0 && 
            pointerY >= bottomBarTop &&
            pointerX < PhotoFrameCanvas.screenWidth/3 &&
            pointerY < PhotoFrameCanvas.screenHeight     
        )  {             
            return true;
        }
        
        return false;
    }
    
     private boolean inCenterZone() {
           // Middle third: a width of 240 gives x 80..159.
           int bottomBarTop =  PhotoFrameCanvas.screenHeight
               - StateManager.bottomBarHeight - 0 - 5;
                
             if (  
                pointerX >= PhotoFrameCanvas.screenWidth*1/3 &&
                pointerY >= bottomBarTop &&
                pointerX < PhotoFrameCanvas.screenWidth*2/3 &&
                pointerY < PhotoFrameCanvas.screenHeight     
             )  { 
                return true;
             }
             return false;
         }
    
    
       private boolean inRightZone() {
           // Right third: a width of 240 gives x 160..239.
           int bottomBarTop =  PhotoFrameCanvas.screenHeight
              - StateManager.bottomBarHeight - 0 - 5;
                
             if (  
                pointerX >= PhotoFrameCanvas.screenWidth*2/3 &&
                pointerY >= bottomBarTop &&
                pointerX < PhotoFrameCanvas.screenWidth &&
                pointerY < PhotoFrameCanvas.screenHeight     
             )  { 
                return true;
             }
             return false;
         }
        
   // Dotknięcie bez przeciągania (ruch najwyżej o 13 px)
   public final boolean isTap() {
        // Allows up to 13 pixels on each axis, inclusive, between (lastX, lastY) and the current
        // pointer; a 13-pixel move is still a tap, a 14-pixel move is not.
        if ( moved )return false;           
        if ( pointerY - lastY > 13 ) return false;
        if ( pointerY - lastY < -13 ) return false;
        if ( pointerX - lastX > 13 ) return false;
        if ( pointerX - lastX < -13 ) return false;
        return true;
   }
   
    public TextRenderer(PhotoFrameCanvas canvas) {
        
        int[] defaultSizes = { 10, 18, 10, 19, 10 }; // nieużywane
       
        // instance is set before the images load and before the switch to the splash state, and
        // transitions are disabled only around that switch.
        instance = this;
        StateManager.loadImages();
        StateManager.transitionsDisabled = true;
        StateManager.changeState(SplashScreen.screenId);
        StateManager.transitionsDisabled = false;
        
        // Applies the current screen size once the first state is active.
        refresh();
        
    }

    public static void refresh() {
        StateManager.onScreenSizeChanged();
    }
              
    public static void tick() throws IOException {
        StateManager.tick();
    }
    
    public static void paint(Graphics g) {
        StateManager.paint(g);
    }
    
    public static void pressKey(int i) throws IOException {

        // Exceptions from key handling are printed and swallowed here. releaseKey passes its
        // IOException on instead.
        try {
        StateManager.forwardKeyPress(i);
            
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    public static void releaseKey(int i) throws IOException {
        StateManager.forwardKeyRelease(i);
    }

    public static void handleNavKey(int i) throws IOException {
              
        // Acts only while PhotoFrameCanvas.needsRedraw is set. Each pair of key codes moves
        // maxLines or invalidCoord by 15 in one direction.
        if (PhotoFrameCanvas.needsRedraw) {
            if ( i == 14 || i == 3 ) {
                PhotoFrameCanvas.maxLines += 15;
            } else if ( i == 16 || i == 4 ) {
                PhotoFrameCanvas.maxLines -= 15;
            } else if ( i == 12 || i == 1 ) {
                PhotoFrameCanvas.invalidCoord += 15;
            } else if ( i == 18 || i == 2 ) {
                PhotoFrameCanvas.invalidCoord -= 15;
            }
        }
    }
    
    public static void repaintScreen() {
        StateManager.requestRepaint();
    }
    
    public final void repaint() throws IOException {
        repaintScreen();
    }
    
    public static void sendText(String str) {
        StateManager.forwardText(str);
    }

    /** Dźwięki MIDP, po jednym na numer dźwięku. */
    private static final AlertType[] sounds = {
        AlertType.INFO, AlertType.CONFIRMATION, AlertType.WARNING, AlertType.ERROR, AlertType.ALARM
    };

    /** Odtwarza dźwięk o danym numerze dźwiękami samego MIDP. */
    public static void playSound(int n) {
        // With no MIDlet instance there is no Display, so nothing plays. n wraps around the five
        // alert types: 7 % 5 = 2 plays WARNING.
        if (MainMIDlet.instance != null) {
            sounds[n % sounds.length].playSound(Display.getDisplay(MainMIDlet.instance));
        }
    }
    
    public static boolean saveState( DataOutputStream out ) {
        
        try {
            
            // Writes 16 booleans, one per FrameLoader.frameLocks entry; loadState reads the same
            // 16 in the same order.
            for (int i= 0; i < 16; i++) { 
                out.writeBoolean(FrameLoader.frameLocks[i]); }
            
        } catch ( Exception ex ) {
            
            // Any write failure reports false, and the stream may then hold only part of the
            // record.
            return false;   
        }
        
        return true;
    }

    public final boolean loadState( DataInputStream dis ) {
                                
        // Frame info is reloaded first, so the lock values read below are applied after the
        // reload.
        releaseFrames();
        
        boolean ok = true;
        
        try {
            
            for (int i= 0; i < 16; i++) { 
                FrameLoader.frameLocks[i] = dis.readBoolean(); }
            
        } catch ( Exception ex ) {
            
            // A failed read keeps the locks read so far and reports false.
            ok = false;   
        }
        
        return ok;
    }
    
    public static void releaseFrames() {
        FrameLoader.loadFrameInfo();
    }
}
