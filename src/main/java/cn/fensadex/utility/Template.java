/*
 * Renders text templates against JSON data. render loads a ".stm" source and parseXml turns it
 * into a tree of TagNode objects: raw text, {expr} substitutions, and tpl: tags for var, include,
 * if/elseif/else/unless, loop and navigate. Values inside tags become AnyValue objects: literals,
 * JSON key references, or FuncNode trees built by parseVar and evaluated only when a node outputs.
 * output then walks the tree, each node appending to one shared StringBuilder. Loop and navigate
 * hand their children a different JSONObject, and var with a body writes into the object it is
 * given, so the data can change while rendering.
 */
package cn.fensadex.utility;

import cn.fensadex.common.CommonTool;
import cn.fensadex.common.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Template
{
    /**
     * Parsed trees keyed by view name. render writes every successful parse here, but reads an
     * entry back only while _cacheMode is true. The map is static, so it is shared by every caller
     * in the process.
     */
    private final static HashMap<String,TagNode> _templet=new HashMap<String,Template.TagNode>();
    /**
     * When false, every render call reads and parses the template again, even though the map is
     * still filled.
     */
    private static boolean _cacheMode=false;
    public static void setCacheMode(boolean cacheMode)
    { _cacheMode=cacheMode; }
    /**
     * Simple mode treats the whole string as one literal or key, with no operators, pipes or
     * commas.
     */
    protected static AnyValue parseVar(String str)
    { return parseVar(str,true); }
    /**
     * Null input gives null. An empty string gives a STRING value with a null payload. Numeric
     * text, true and false become typed literals. Other text goes either to the simple branch (one
     * literal or key) or to the expression branch, which builds FuncNode trees. The result is not
     * evaluated here; keys and functions resolve later through the AnyValue getters.
     */
    protected static AnyValue parseVar(String str,boolean simple)
    {
        AnyValue pAny=null;
        if (str==null) return pAny;
        if (str.length()<1)
            pAny=new AnyValue();
        else if (str.matches("[+-]?\\d*(\\.\\d+)?"))
        {
            // A dot selects double. Otherwise the text is parsed as a long and narrowed to int, so
            // a value past the int range keeps only its low 32 bits.
            if (str.indexOf('.')>=0)
                pAny=new AnyValue(Double.parseDouble(str));
            else
                pAny=new AnyValue((int)Long.parseLong(str));
        }
        else if (str.equals("true"))
            pAny=new AnyValue(true);
        else if (str.equals("false"))
            pAny=new AnyValue(false);
        else if (simple)
        {
            // Quote handling applies only in simple mode. The expression branch keeps quotes
            // inside each token and passes the token back here.
            char c=str.charAt(0);
            if (c=='"' || c=='\'')
            {
                int pos=str.length(),pend=pos;
                // The trailing quote is dropped only if it matches the opening one. "'abc'" and
                // "'abc" both give abc, since pend stays at the full length in the second case.
                if (str.charAt(--pos)==c) pend=pos;
                pAny=new AnyValue(str.substring(1,pend));
            }
            else
            {
                // Unquoted text becomes a JSON key (VARIANT). Text containing '/' stays a plain
                // string, so a path such as a view name prints as written.
                pAny=new AnyValue(str);
                if (str.indexOf('/')<0) pAny.setVariant();
            }
        }
        else
        {
            int pos=0; // quote state: 1 inside "...", 2 inside '...'
            boolean bs=false; // escape pending
            // func holds the delimiter that ended the previous token and decides what the next
            // token does; 0 means none is pending.
            char c,func=0;
            // b collects the current token, including any quotes and backslashes, so the token can
            // be re-parsed in simple mode.
            StringBuilder b=new StringBuilder(32);
            // pLast is the most recent operand; the next arithmetic operator takes it as its left
            // side.
            AnyValue pLast=null;
            // pFunc is the latest pipe function. Until another pipe replaces it, tokens separated
            // by commas are appended to it as parameters.
            FuncNode pFunc=null;
            char _b[]=str.toCharArray();
            // The loop runs one step past the end and feeds a synthetic ';' there, so the last
            // token is flushed through the same delimiter logic as the others.
            for (int i=0; i<=_b.length; ++i)
            {
                if (i<_b.length) c=_b[i]; else c=';';
                // A double quote opens a quoted run when outside quotes and closes it when inside
                // double quotes; inside single quotes it is plain text. A pending backslash
                // cancels the state change.
                if (c=='"')
                {
                    b.append(c);
                    if (bs) bs=false;
                    else if ((pos&2)==0)
                        if (pos==0) pos|=1;
                        else pos^=1;
                }
                else if (c=='\'')
                {
                    // Same rule for single quotes, with the two bits swapped, so each quote kind
                    // is literal inside the other.
                    b.append(c);
                    if (bs) bs=false;
                    else if ((pos&1)==0)
                        if (pos==0) pos|=2;
                        else pos^=2;
                }
                else if (c=='\\')
                {
                    // Backslashes stay in the token and only toggle the escape flag; two in a row
                    // cancel each other.
                    b.append(c);
                    if (bs) bs=false;
                    else bs=true;
                }
                else if (pos==0)
                {
                    // Outside quotes these eight characters end a token; any other character,
                    // including spaces, becomes part of it.
                    if ("+-*%&|,;".indexOf(c)<0)
                        b.append(c);
                    else
                    {
                        // What the finished token means depends on the delimiter that came before
                        // it, not the one that ended it.
                        if (func!=0)
                        {
                            // After a pipe, the token names a function, matched
                            // case-insensitively. The value built so far becomes its first
                            // parameter, and the function then becomes the value, so "name|left,5"
                            // yields left(name) and the following ",5" appends 5. Pipes chain:
                            // "a|left,3|uppercase" yields uppercase(left(a,3)).
                            if (func=='|')
                            {
                                String val=b.toString().toLowerCase(Locale.US);
                                if (val.equals("bytesize"))pFunc=new Func_bytesize();
                                else if (val.equals("ceil"))pFunc=new Func_ceil();
                                else if (val.equals("date2int"))pFunc=new Func_date2int();
                                else if (val.equals("dateof"))pFunc=new Func_dateof();
                                else if (val.equals("emptyif"))pFunc=new Func_emptyif();
                                else if (val.equals("equalif"))pFunc=new Func_equalif();
                                else if (val.equals("evenif"))pFunc=new Func_evenif();
                                else if (val.equals("first"))pFunc=new Func_first();
                                else if (val.equals("firstof"))pFunc=new Func_firstof();
                                else if (val.equals("format"))pFunc=new Func_format();
                                else if (val.equals("hexof"))pFunc=new Func_hexof();
                                else if (val.equals("htmlencode"))pFunc=new Func_htmlencode();
                                else if (val.equals("iif"))pFunc=new Func_iif();
                                else if (val.equals("incof"))pFunc=new Func_incof();
                                else if (val.equals("int2date"))pFunc=new Func_int2date();
                                else if (val.equals("intval"))pFunc=new Func_intval();
                                else if (val.equals("lastof"))pFunc=new Func_lastof();
                                else if (val.equals("later"))pFunc=new Func_later();
                                else if (val.equals("laterof"))pFunc=new Func_laterof();
                                else if (val.equals("left"))pFunc=new Func_left();
                                else if (val.equals("lessif"))pFunc=new Func_lessif();
                                else if (val.equals("longdate"))pFunc=new Func_longdate();
                                else if (val.equals("lowercase"))pFunc=new Func_lowercase();
                                else if (val.equals("moreif"))pFunc=new Func_moreif();
                                else if (val.equals("nl2br"))pFunc=new Func_nl2br();
                                else if (val.equals("numberif"))pFunc=new Func_numberif();
                                else if (val.equals("oddif"))pFunc=new Func_oddif();
                                else if (val.equals("right"))pFunc=new Func_right();
                                else if (val.equals("round"))pFunc=new Func_round();
                                else if (val.equals("shortdate"))pFunc=new Func_shortdate();
                                else if (val.equals("smartdate"))pFunc=new Func_smartdate();
                                else if (val.equals("substr"))pFunc=new Func_substr();
                                else if (val.equals("timeof"))pFunc=new Func_timeof();
                                else if (val.equals("trimwidth"))pFunc=new Func_trimwidth();
                                else if (val.equals("unless"))pFunc=new Func_unless();
                                else if (val.equals("uppercase"))pFunc=new Func_uppercase();
                                else if (val.equals("urlencode"))pFunc=new Func_urlencode();
                                else if (val.equals("valueinc"))pFunc=new Func_valueinc();
                                else if (val.equals("valueof"))pFunc=new Func_valueof();
                                else
                                {
                                    // An unknown name replaces the value to its left with the name
                                    // itself, so the output reads "unknown function " followed by
                                    // the name.
                                    pFunc=new Func_unknown();
                                    pAny=new AnyValue(val);
                                }
                                pFunc.addParam(pAny);
                                pAny=new AnyValue(pFunc);
                            }
                            else if (func=='+')
                            {
                                // Operators apply strictly left to right with no precedence, so
                                // "a+b*c" evaluates as (a+b)*c.
                                FuncNode _p=new Func_plus();
                                // The operator node takes the operand before it and the token
                                // just ended, and becomes the value built so far.
                                _p.addParam(pLast);
                                // The right operand is parsed in simple mode, so it is a single
                                // literal or key, never a nested expression.
                                _p.addParam(parseVar(b.toString()));
                                pLast=pAny=new AnyValue(_p);
                            }
                            else if (func=='-')
                            {
                                // Subtraction, multiplication, remainder and bitwise and build the
                                // same two-operand node; only the node class differs.
                                FuncNode _p=new Func_minus();
                                _p.addParam(pLast);
                                _p.addParam(parseVar(b.toString()));
                                pLast=pAny=new AnyValue(_p);
                            }
                            else if (func=='*')
                            {
                                FuncNode _p=new Func_multi();
                                _p.addParam(pLast);
                                _p.addParam(parseVar(b.toString()));
                                pLast=pAny=new AnyValue(_p);
                            }
                            else if (func=='%')
                            {
                                FuncNode _p=new Func_modes();
                                _p.addParam(pLast);
                                _p.addParam(parseVar(b.toString()));
                                pLast=pAny=new AnyValue(_p);
                            }
                            else if (func=='&')
                            {
                                FuncNode _p=new Func_ands();
                                _p.addParam(pLast);
                                _p.addParam(parseVar(b.toString()));
                                pLast=pAny=new AnyValue(_p);
                            }
                        }
                        else if (pFunc!=null)
                        {
                            // With a function pending and no operator, each token becomes the
                            // function's next parameter, and pLast is kept so a following operator
                            // can use it as its left side.
                            pLast=parseVar(b.toString());
                            pFunc.addParam(pLast);
                        }
                        else
                            pLast=pAny=parseVar(b.toString());
                        // A comma clears func, so the next token becomes a parameter. Any other
                        // delimiter, including the final ';', is stored for the next token.
                        if (c==',') func=0; else func=c;
                        b=new StringBuilder(32);
                    }
                }
                else b.append(c);
            }
        }
        // The returned tree is evaluated only later, through the getters, against whatever JSON
        // the node is given at output time.
        return pAny;
    }
    /**
     * Returns the rendered text, or null when the JSON string is invalid, the source cannot be
     * read, the template fails to parse, or output throws. Exceptions are printed and swallowed. A
     * view name containing ":/" after its first character goes to CommonTool.urlToStream.
     * Otherwise a file under Constant.BASE_FOLDER is tried first, then CommonTool.openAssets.
     */
    public static String render(String view,String jsonStr)
    {
        String ret=null;
        try
        {
            TagNode pRoot=null;
            // The data is parsed before any template I/O, so bad JSON returns null at once. This
            // same object is what nodes read and, for var bodies and navigate, write into.
            JSONObject json=new JSONObject(jsonStr);
            if (_cacheMode && _templet.containsKey(view))
                pRoot=_templet.get(view);
            else
            {
                String fname=view+".stm";
                InputStream fis=null;
                if (fname.indexOf(":/")>0)
                    fis=CommonTool.urlToStream(fname);
                else
                {
                    // The updates directory constant is joined to the file name as one relative
                    // path under the base folder; a regular file found there takes precedence over
                    // the packaged asset.
                    File fl=new File(Constant.BASE_FOLDER,Constant.APP_DIR_UPDATES+fname);
                    if (fl.isFile())
                        fis=new FileInputStream(fl);
                    else
                        fis=CommonTool.openAssets(fname);
                }
                // The source is decoded as UTF-8 before parsing.
                pRoot=parseXml(CommonTool.readStream(fis,"utf-8"));
                // A failed parse is not stored in the map, so the same view is parsed again on the
                // next call.
                if (pRoot==null) return ret;
                // Stored even when cache mode is off; only the lookup above honours the flag.
                _templet.put(view,pRoot);
            }
            // One builder collects the whole output; every node appends to it in tree order.
            StringBuilder buffer=new StringBuilder();
            pRoot.output(json,buffer);
            ret=buffer.toString();
        }
        catch (Exception e)
        { e.printStackTrace(); }
        return ret;
    }
    /**
     * One pass over the text, with pTag as the currently open container. Each outer round finds
     * the next {expr}, <tpl:name> or </tpl:name> marker, stores the text before it as a TagRaw,
     * then adds, links or closes a node. Returns null on a closing tag that does not match the
     * open container, on a self-closed if, unless or loop, and on a misplaced else or elseif.
     * Block tags left open at the end are not an error; their remaining text simply stays inside
     * them. Empty input gives an empty TagRaw.
     */
    private static TagNode parseXml(String xml)
    {
        TagNode pRoot=null;
        if (xml==null || xml.length()<1)
        {
            pRoot=new TagRaw();
            return pRoot;
        }
        // Parsing starts with the root as the open container.
        TagNode n,pTag=pRoot=new TagRoot();
        boolean closed;
        // i is the scan position, start is where the pending raw text begins, and pos ends the tag
        // name (or points at the closing brace).
        int i=0,start=0,any=-1,pos=0,len;
        char buf[]=xml.toCharArray();
        // One map is reused for every tag. For a {expr} only "name" is overwritten, so keys left
        // over from an earlier tag may remain; TagVar reads only "name".
        HashMap<String,String> attrs=new HashMap<String,String>();
        len=buf.length;
        // The label lets the inner cases restart the outer loop (continue) or stop parsing
        // (break).
        next:
        while (pTag!=null)
        {
            closed=false;
            any=-1; // start of the next {var} or <tpl:...> tag
            start=i;
            // Characters that only look like a marker, such as "<div" or "{}", are stepped over
            // and stay in the raw text.
            while (any<0)
            {
                // Running out of text here is the normal way out, with any still -1.
                if (i>=len) break next;
                if (buf[i]=='<')
                {
                    // end skips the '/' of a closing tag, so the prefix test below serves both
                    // forms.
                    int end=i+1;
                    if (end<len && buf[end]=='/') ++end;
                    // Only the exact lowercase prefix "tpl:" is recognised, so "<TPL:if" stays
                    // plain text.
                    if (end+3>=len || buf[end+3]!=':' || buf[end]!='t' || buf[end+1]!='p' || buf[end+2]!='l')
                    { ++i; continue; }
                    any=i;
                    // end now points at the first character of the tag name, which runs to
                    // whitespace or '>'.
                    end+=4;
                    while (buf[end]>' ' && buf[end]!='>') ++end;
                    pos=end; // end of the tag name
                    if (buf[end]=='>')
                    {
                        attrs.clear();
                        // In "<tpl:else/>" the name scan stops at '>', so pos is moved back past
                        // the slash and the tag is marked self-closed.
                        if (buf[end-1]=='/')
                        { --pos; closed=true; }
                        i=end+1;
                    }
                    else
                    {
                        while (end<len && buf[end]<=' ') ++end;
                        // getAttrs returns the index just after '>', where scanning resumes.
                        i=getAttrs(buf,end,attrs);
                        // getAttrs reports a trailing "/>" through this key.
                        closed=attrs.containsKey("_CLOSED");
                    }
                }
                else if (buf[i]=='{')
                {
                    // A brace counts as a marker only if no whitespace, ':', ';', '(' or ')'
                    // appears before '}' outside quotes. So "{ color: red }" in CSS stays text,
                    // while "{price|format,'%.2f'}" is a variable.
                    int quote=0,end=i+1;
                    closed=true;
                    while (end<len && buf[end]!='}')
                    {
                        if (buf[end]=='\'') quote^=1;
                        else if (buf[end]=='"') quote^=2;
                        else if (quote==0 && (buf[end]<=' ' || buf[end]==':' || buf[end]==';' || buf[end]=='(' || buf[end]==')')) break;
                        ++end;
                    }
                    // An unclosed or empty pair of braces is also left as text.
                    if (end>=len || buf[end]!='}' || end==i+1)
                    { ++i; continue; }
                    any=i;
                    pos=end;
                    // The whole content between the braces becomes the expression, e.g. "row+1"
                    // from "{row+1}".
                    attrs.put("name",xml.substring(any+1,pos));
                    i=end+1;
                }
                else ++i;
            }
            // No raw node is made when the marker directly follows the previous one.
            if (any!=start)
            {
                TagRaw raw=new TagRaw();
                raw.setData(xml.substring(start,any));
                pTag.addChild(raw);
            }
            // A {expr} marker is always closed, so it becomes a TagVar in print mode.
            if (buf[any]=='{')
                n=new TagVar();
            else if (buf[any+1]=='/')
            {
                // The offset 6 skips "</tpl:".
                String _name=xml.substring(any+6,pos);
                TagType type=pTag.getType();
                if (_name.equals("if"))
                { if (type==TagType.IF) pTag=pTag.getParent(); else break next; }
                else if (_name.equals("unless"))
                { if (type==TagType.IF) pTag=pTag.getParent(); else break next; }
                else if (_name.equals("loop"))
                { if (type==TagType.LOOP) pTag=pTag.getParent(); else break next; }
                else if (_name.equals("var"))
                { if (type==TagType.VAR) pTag=pTag.getParent(); else break next; }
                else if (_name.equals("navigate"))
                { if (type==TagType.NAVIGATE) pTag=pTag.getParent(); else break next; }
                // No node is made for a closing tag; the next raw text starts after it.
                continue next;
            }
            else
            {
                // The offset 5 skips "<tpl:".
                String _name=xml.substring(any+5,pos);
                if (_name.equals("var"))
                {
                    TagVar tag=new TagVar();
                    // "<tpl:var name=k>body</tpl:var>" captures its body into key k, while
                    // "<tpl:var name=k/>" prints k.
                    if (!closed) tag.setMustClose();
                    n=tag;
                }
                else if (_name.equals("include"))
                    n=new TagInclude();
                else if (_name.equals("if"))
                {
                    // if, unless and loop need a body, so a self-closed form aborts the whole
                    // parse with null.
                    if (closed) break next;
                    n=new TagIf();
                }
                else if (_name.equals("unless"))
                {
                    if (closed) break next;
                    n=new TagUnless();
                }
                else if (_name.equals("loop"))
                {
                    if (closed) break next;
                    n=new TagLoop();
                }
                else if (_name.equals("navigate"))
                {
                    // A self-closed navigate is dropped without error, unlike the block tags
                    // above.
                    if (closed) continue next;
                    n=new TagNavigate();
                }
                else if (_name.equals("else"))
                {
                    // An else is accepted only directly inside an if, elseif or unless; anywhere
                    // else the parse aborts.
                    if (pTag.getType()!=TagType.IF) break next;
                    TagIf pOther=(TagIf)pTag;
                    TagElse pElse=new TagElse();
                    n=pElse;
                    // Linking makes the earlier branch's output able to mark this branch as
                    // skipped. TagElse refuses a successor, so a branch placed after an else
                    // aborts the parse.
                    if (!pOther.setNext(pElse)) break next;
                    // The earlier branch is closed here; the new branch is added below as its
                    // sibling and, since it must close, becomes the open container.
                    pTag=pTag.getParent();
                }
                else if (_name.equals("elseif"))
                {
                    if (pTag.getType()!=TagType.IF) break next;
                    TagIf pOther=(TagIf)pTag;
                    TagElseif pElseif=new TagElseif();
                    n=pElseif;
                    if (!pOther.setNext(pElseif)) break next;
                    pTag=pTag.getParent();
                }
                else
                    continue next;
            }
            // A node whose attributes are rejected, such as a loop without a name, is neither
            // added nor made the open container.
            if (n.initAttr(attrs))
            {
                pTag.addChild(n);
                if (n.mustClose()) pTag=n;
            }
        }
        // any is non-negative here only when a break fired after a marker was found; the normal
        // end of text leaves it at -1.
        if (any>=0) return null; // error
        // Trailing text goes to whichever container is still open.
        if (start<len)
        {
            TagRaw raw=new TagRaw();
            raw.setData(xml.substring(start));
            pTag.addChild(raw);
        }
        return pRoot;
    }
    /**
     * Reads name=value pairs from i up to '>', clearing the map first, and returns the index after
     * '>'. Values may be in single or double quotes, which are removed, or bare up to whitespace
     * or '>'. A name with no '=' is skipped. For `name="list" size="5"/>` it stores name=list and
     * size=5, then adds "_CLOSED".
     */
    private static int getAttrs(char buf[],int i,HashMap<String,String> attrs)
    {
        int end,pos,size=buf.length;
        attrs.clear();
        while (buf[i]!='>')
        {
            // "/>" or "?>" ends the list, leaving i on '>' so the check below sees the slash.
            if ((buf[i]=='/' || buf[i]=='?') && buf[i+1]=='>')
            { ++i; break; }
            while (i<size && buf[i]<=' ') ++i;
            // continue re-tests the loop condition, which stops at '>'.
            if (buf[i]=='>' || buf[i]=='/' && buf[i+1]=='>') continue;
            pos=i;
            while (buf[i]>' ' && buf[i]!='=') ++i;
            String name=String.valueOf(buf,pos,i-pos);
            if (buf[i]!='=') continue;
            end=i+1;
            while (end<size && buf[end]<=' ') ++end;
            // For a quoted value, end moves past the opening quote and pos stops on the matching
            // quote.
            if (buf[end]=='"' || buf[end]=='\'')
            {
                pos=end+1;
                while (buf[pos]!=buf[end]) ++pos;
                ++end;
            }
            else
            {
                pos=end;
                while (buf[pos]>' ' && buf[pos]!='>') ++pos;
            }
            attrs.put(name,String.valueOf(buf,end,pos-end));
            // Steps past a closing quote, but stays on '>' when a bare value ends there, so the
            // loop can stop.
            i=buf[pos]=='>'?pos:pos+1;
        }
        // The character before '>' decides self-closing.
        if (buf[i-1]=='/') attrs.put("_CLOSED","1");
        return i+1;
    }
    private enum AnyTYPE
    {
        BOOL,
        INT32,
        DOUBLE,
        /**
         * POINTER holds a FuncNode, evaluated anew on each read.
         */
        POINTER,
        OBJECT,
        STRING,
        /**
         * VARIANT holds a JSON key, resolved against the json passed to each getter.
         */
        VARIANT,
    }
    /**
     * A literal, a key or a function tree. The getters convert to the requested type only when
     * called, resolving keys and running functions against the JSON they receive, so one parsed
     * value yields different results for each loop row.
     */
    public static class AnyValue
    {
        private AnyTYPE _type;
        private Object _value;
        /**
         * The no-argument value has a null payload: getString gives null and getInt gives 0. The
         * functions use it as their default result for a missing branch.
         */
        public AnyValue()
        { _type=AnyTYPE.STRING; }
        public AnyValue(boolean bval)
        { _type=AnyTYPE.BOOL; _value=bval; }
        public AnyValue(int ival)
        { _type=AnyTYPE.INT32; _value=ival; }
        public AnyValue(double dval)
        { _type=AnyTYPE.DOUBLE; _value=dval; }
        public AnyValue(String str)
        { _type=AnyTYPE.STRING; _value=str; }
        public AnyValue(FuncNode func)
        { _type=AnyTYPE.POINTER; _value=func; }
        /**
         * Only a string can become a key; other types are left alone.
         */
        public void setVariant()
        { if (_type==AnyTYPE.STRING) _type=AnyTYPE.VARIANT; }
        /**
         * Gives the raw JSON value for existence and loop tests. Literal types, including plain
         * strings, always give null here; only keys and functions are looked up.
         */
        public Object getValue(JSONObject json)
        {
            Object ret=null;
            if (_value==null) return ret;
            if (json==null) return ret;
            if (_type==AnyTYPE.BOOL);
            else if (_type==AnyTYPE.INT32);
            else if (_type==AnyTYPE.DOUBLE);
            else if (_type==AnyTYPE.OBJECT);
            else if (_type==AnyTYPE.STRING);
            else
            {
                String sval=null;
                if (_type==AnyTYPE.POINTER)
                {
                    // A function's string result is used as a key name and then looked up, not
                    // returned as the value itself.
                    AnyValue anyV=((FuncNode)_value).execute(json);
                    if (anyV==null) return ret;
                    sval=anyV.getString(json);
                    if (sval==null) return ret;
                }
                else
                    sval=(String)_value;
                return _json_Object(json,sval);
            }
            return ret;
        }
        /**
         * Doubles print with two decimals, so 2.5 becomes "2.50". A key gives null when the JSON
         * is null or empty or the lookup fails.
         */
        public String getString(JSONObject json)
        {
            String ret=null;
            if (_value==null);
            else if (_type==AnyTYPE.BOOL) ret=""+_value;
            else if (_type==AnyTYPE.INT32) ret=""+_value;
            else if (_type==AnyTYPE.DOUBLE)
            {
                String s=String.format(Locale.US,"%.2f",(Double)_value);
                ret=s;
            }
            else if (_type==AnyTYPE.OBJECT)
            {
                ret="object";
            }
            else if (_type==AnyTYPE.POINTER)
            {
                AnyValue anyV=((FuncNode)_value).execute(json);
                if (anyV==null) ret=null;
                else ret=anyV.getString(json);
            }
            else if (_type==AnyTYPE.STRING)
                ret=(String)_value;
            else if (json==null || json.length()<1);
            else
            {
                try
                { ret=_json_String(json,(String)_value); }
                catch (Exception e)
                { ret=null; }
            }
            return ret;
        }
        /**
         * Booleans map to 1 or 0. Strings and looked-up keys go through Double.parseDouble, and
         * any failure gives 0.
         */
        public double getDouble(JSONObject json)
        {
            double ret=0;
            String sval=null;
            if (_value==null) return ret;
            if (_type==AnyTYPE.BOOL)
                ret=(Boolean)_value?1:0;
            else if (_type==AnyTYPE.INT32)
                ret=(Integer)_value;
            else if (_type==AnyTYPE.DOUBLE)
                ret=(Double)_value;
            else if (_type==AnyTYPE.OBJECT);
            else
            {
                if (_type==AnyTYPE.POINTER)
                {
                    AnyValue anyV=((FuncNode)_value).execute(json);
                    if (anyV==null) return ret;
                    return anyV.getDouble(json);
                }
                try
                {
                    if (_type==AnyTYPE.STRING)
                        sval=(String)_value;
                    else
                    {
                        // An empty JSON object makes every key read as 0.
                        if (json==null || json.length()<1) return ret;
                        sval=_json_String(json,(String)_value);
                        if (sval==null) return ret;
                    }
                    ret=Double.parseDouble(sval);
                }
                catch (Exception e)
                { ret=0; }
            }
            return ret;
        }
        /**
         * Doubles truncate toward zero. Strings go through Long.parseLong and are narrowed to int,
         * so the text "3.7" throws, is caught, and gives 0 rather than 3.
         */
        public int getInt(JSONObject json)
        {
            int ret=0;
            String sval=null;
            if (_value==null); // default(0)
            else if (_type==AnyTYPE.BOOL)
                ret=(Boolean)_value?1:0;
            else if (_type==AnyTYPE.INT32)
                ret=(Integer)_value;
            else if (_type==AnyTYPE.DOUBLE)
            {
                double dval=(Double)_value;
                ret=(int)dval;
            }
            else if (_type==AnyTYPE.OBJECT);
            else
            {
                if (_type==AnyTYPE.POINTER)
                {
                    AnyValue anyV=((FuncNode)_value).execute(json);
                    if (anyV==null) return ret;
                    return anyV.getInt(json);
                }
                try
                {
                    if (_type==AnyTYPE.STRING)
                        sval=(String)_value;
                    else
                    {
                        if (json==null || json.length()<1) return ret;
                        sval=_json_String(json,(String)_value);
                        if (sval==null) return ret;
                    }
                    ret=(int)Long.parseLong(sval);
                }
                catch (Exception e)
                { ret=0; }
            }
            return ret;
        }
        /**
         * Plain strings and keys are judged only when the json has at least one key; otherwise
         * they read as false.
         */
        public boolean getBool(JSONObject json)
        {
            boolean ret=false;
            String sval=null;
            if (_value==null);
            else if (_type==AnyTYPE.BOOL) ret=(Boolean)_value;
            else if (_type==AnyTYPE.INT32) ret=(Integer)_value!=0;
            else if (_type==AnyTYPE.DOUBLE)
            {
                double dval=(Double)_value;
                // Doubles within 1e-6 of zero count as false.
                ret=dval>1e-6 || dval<-1e-6;
            }
            else if (_type==AnyTYPE.OBJECT) ret=true;
            else if (_type==AnyTYPE.POINTER)
            {
                AnyValue anyV=((FuncNode)_value).execute(json);
                if (anyV==null) ret=false;
                else ret=anyV.getBool(json);
            }
            else if (json==null || json.length()<1);
            else
            {
                if (_type==AnyTYPE.STRING)
                    sval=(String)_value;
                else
                {
                    sval=_json_String(json,(String)_value);
                    if (sval==null) return false;
                }
                // Only "0" and "false" are false, so an empty string read here counts as true.
                ret=!sval.equals("0") && !sval.equals("false");
            }
            return ret;
        }
        /**
         * This value's own type decides how the other side is converted. For example, INT32 5
         * against a key holding "5.0" fails Long.parseLong, reads 0, and compares false. Strings
         * compare by getString, and two nulls count as equal.
         */
        public boolean equals(AnyValue val,JSONObject json)
        {
            boolean ret;
            if (_type==AnyTYPE.BOOL)
            {
                boolean bval=(Boolean)_value;
                ret=bval==val.getBool(json);
            }
            else if (_type==AnyTYPE.INT32)
            {
                int ival=(Integer)_value;
                ret=ival==val.getInt(json);
            }
            else if (_type==AnyTYPE.OBJECT)
                ret=val._type==AnyTYPE.OBJECT && _value==val._value;
            else if (_type==AnyTYPE.DOUBLE)
            {
                double dval=(Double)_value;
                ret=dval==val.getDouble(json);
            }
            else
            {
                String sval=null;
                // The empty default value has a null payload, so it equals only a side that also
                // reads as null.
                if (_value==null);
                else if (_type==AnyTYPE.POINTER)
                {
                    AnyValue anyV=((FuncNode)_value).execute(json);
                    if (anyV!=null) sval=anyV.getString(json);
                }
                else if (_type==AnyTYPE.STRING)
                    sval=(String)_value;
                else if (json!=null)
                    sval=_json_String(json,(String)_value);
                String other=val.getString(json);
                if (sval==null)
                    ret=other==null;
                else
                    ret=other!=null && sval.equals(other);
            }
            return ret;
        }
        /**
         * A key written with its dots in the data, such as "GET.page", is read as it is; any
         * other dotted key walks nested objects, so "user.name" reads name inside user. A key
         * beginning with '.' is looked up as written. A missing level gives null rather than an
         * exception.
         */
        private String _json_String(JSONObject json,String key)
        {
            String ret=null;
            if (json==null || key==null || key.length()<1) return ret;
            int pos=key.indexOf('.');
            try
            {
                if (pos<1 || json.has(key))
                    ret=json.getString(key);
                else
                {
                    String find=key.substring(0,pos);
                    if (find.length()<1) return ret;
                    // A "SELF" segment stays at the current level, so "SELF.x" reads x here.
                    if (!find.equals("SELF"))
                        json=json.getJSONObject(find);
                    if (json==null) return ret;
                    return _json_String(json,key.substring(pos+1));
                }
            }
            catch (Exception e)
            { ret=null; }
            return ret;
        }
        /**
         * Walks dotted keys like _json_String but returns the raw value, such as a nested object,
         * an array or a number, for loops and existence tests.
         */
        private Object _json_Object(JSONObject json,String key)
        {
            Object ret=null;
            if (json==null || key==null || key.length()<1) return ret;
            int pos=key.indexOf('.');
            try
            {
                if (pos<1 || json.has(key))
                    ret=json.get(key);
                else
                {
                    String find=key.substring(0,pos);
                    if (find.length()<1) return ret;
                    if (!find.equals("SELF"))
                        json=json.getJSONObject(find);
                    if (json==null) return ret;
                    return _json_Object(json,key.substring(pos+1));
                }
            }
            catch (Exception e)
            { ret=null; }
            return ret;
        }
    }
    /**
     * Holds parameters in the order parseVar appends them; the first is usually the value piped
     * in. Several subclasses append default parameters during execute, so a tree kept in the cache
     * keeps those defaults afterwards.
     */
    public static abstract class FuncNode
    {
        protected final ArrayList<AnyValue> m_params;
        public FuncNode()
        { m_params=new ArrayList<AnyValue>(); }
        public void addParam(AnyValue param)
        { m_params.add(param); }
        /**
         * Implementations return null when required parameters are missing.
         */
        abstract AnyValue execute(JSONObject json);
    }
    /**
     * Bitwise and of two int operands, built by the '&' operator; 6&3 gives 2.
     */
    private static class Func_ands extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            if (m_params.size()>1)
            {
                int p1=m_params.get(0).getInt(json);
                int p2=m_params.get(1).getInt(json);
                int val=p1&p2;
                return new AnyValue(val);
            }
            return null;
        }
    }
    /**
     * Scales a byte count into B, K, M or G. Trailing zeros are trimmed from the two decimals:
     * 1536 gives "1.50K" and then "1.5K"; 2048 gives "2.00K" and then "2K".
     */
    public static class Func_bytesize extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                double val=m_params.get(0).getDouble(json);
                String pStr=null;
                // The G threshold uses '>' while M and K use '>=', so exactly 1073741824 falls to
                // M and prints "1024M".
                if (val>(1024*1024*1024))
                    pStr=String.format(Locale.US,"%.2fG",val/(1024*1024*1024));
                else if (val>=(1024*1024))
                    pStr=String.format(Locale.US,"%.2fM",val/(1024*1024));
                else if (val>=1024)
                    pStr=String.format(Locale.US,"%.2fK",val/1024);
                else
                    return new AnyValue(String.format(Locale.US,"%dB",(int)val));
                int i=pStr.length();
                if (pStr.charAt(i-2)=='0')
                {
                    char c=pStr.charAt(i-1);
                    if (pStr.charAt(i-3)=='0') i-=2;
                    pStr=pStr.substring(0,i-2)+c;
                }
                ret=new AnyValue(pStr);
            }
            while (false);
            return ret;
        }
    }
    /**
     * (int) truncates toward zero and then rounds up only when a fraction was dropped above zero:
     * 2.1 gives 3, and -2.5 gives -2.
     */
    public static class Func_ceil extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                double val=m_params.get(0).getDouble(json);
                int i=(int)val;
                if (val>i) ++i;
                ret=new AnyValue(i);
            }
            while (false);
            return ret;
        }
    }
    /**
     * Turns a date string into "yyyyMMdd" text. Dashes are replaced by slashes so the legacy
     * Date(String) constructor accepts it, and the parts are read in the default time zone.
     */
    public static class Func_date2int extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                String pStr=m_params.get(0).getString(json);
                Calendar cal=Calendar.getInstance();
                cal.setTime(new Date(pStr.replace('-','/')));
                pStr=String.format(Locale.US,"%04d%02d%02d",
                    cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH));
                return new AnyValue(pStr);
            }
            while (false);
            return ret;
        }
    }
    /**
     * Formats epoch seconds as "yyyy-MM-dd" in the default zone. An optional second parameter
     * keeps only that many characters, so 7 keeps year and month.
     */
    public static class Func_dateof extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                // The default length 0 is stored into the parameter list and stays for later
                // calls.
                if (m_params.size()==1) m_params.add(new AnyValue(0));
                long val1=m_params.get(0).getInt(json);
                int val2=m_params.get(1).getInt(json);
                Date dt=new Date();
                dt.setTime(val1*1000);
                Calendar cal=Calendar.getInstance();
                cal.setTime(dt);
                String pStr=String.format(Locale.US,"%04d-%02d-%02d",
                    cal.get(Calendar.YEAR),cal.get(Calendar.MONTH)+1,cal.get(Calendar.DAY_OF_MONTH));
                if (val2>0 && val2<pStr.length()) pStr=pStr.substring(0,val2);
                return new AnyValue(pStr);
            }
            while (false);
            return ret;
        }
    }
    public static class Func_emptyif extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<2) break;
                String pStr=m_params.get(0).getString(json);
                // Empty, "0" and "false" select the fallback in the second parameter. Any other
                // value passes through unchanged.
                if (pStr==null || pStr.length()<1) return m_params.get(1);
                if (!pStr.equals("0") && !pStr.equals("false")) return new AnyValue(pStr);
                return m_params.get(1);
            }
            while (false);
            return ret;
        }
    }
    /**
     * equalif(a,b,then[,else]) compares using AnyValue.equals, so a's type decides the comparison;
     * a missing else defaults to the empty value.
     */
    public static class Func_equalif extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<3) break;
                if (m_params.size()==3) m_params.add(new AnyValue());
                AnyValue val1=m_params.get(0);
                AnyValue val2=m_params.get(1);
                if (val1.equals(val2,json))
                    return m_params.get(2);
                return m_params.get(3);
            }
            while (false);
            return ret;
        }
    }
    /**
     * The value is incremented first, so the first branch is taken when the value itself is odd:
     * ROWID 1 becomes 2, which is even.
     */
    public static class Func_evenif extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<2) break;
                if (m_params.size()==2) m_params.add(new AnyValue());
                int val=m_params.get(0).getInt(json);
                ++val;
                if (val%2==0) return m_params.get(1);
                return m_params.get(2);
            }
            while (false);
            return ret;
        }
    }
    public static class Func_first extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<2) break;
                if (m_params.size()==2) m_params.add(new AnyValue());
                int val=m_params.get(0).getInt(json);
                if (val==1) return m_params.get(1); // first
                return m_params.get(2);
            }
            while (false);
            return ret;
        }
    }
    /**
     * Takes the first branch when value % n is 1. With n=3 that is rows 1, 4 and 7; with n=1 the
     * remainder is always 0, so the first branch is never taken. An n below 1 gives null.
     */
    public static class Func_firstof extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<3) break;
                if (m_params.size()==3) m_params.add(new AnyValue());
                int val1=m_params.get(0).getInt(json);
                int val2=m_params.get(1).getInt(json);
                if (val2<1) break;
                if (val1%val2==1) return m_params.get(2);
                return m_params.get(3);
            }
            while (false);
            return ret;
        }
    }
    /**
     * format(value, pattern). A pattern containing 'f' anywhere formats the value as a double,
     * otherwise as an int: "%05d" with 42 gives "00042". No Locale is passed, so the default
     * locale applies.
     */
    public static class Func_format extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<2) break;
                String pStr=m_params.get(1).getString(json);
                if (pStr==null || pStr.length()<1) break;
                if (pStr.indexOf('f')<0)
                {
                    int val=m_params.get(0).getInt(json);
                    pStr=String.format(pStr,val);
                }
                else
                {
                    double val=m_params.get(0).getDouble(json);
                    pStr=String.format(pStr,val);
                }
                return new AnyValue(pStr);
            }
            while (false);
            return ret;
        }
    }
    /**
     * Prints the value as eight uppercase hex digits, so 255 gives "000000FF" and -1 gives
     * "FFFFFFFF". Zero gives null unless the second parameter is non-zero.
     */
    public static class Func_hexof extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                if (m_params.size()==1) m_params.add(new AnyValue(0));
                int val1=m_params.get(0).getInt(json);
                int val2=m_params.get(1).getInt(json);
                if (val1==0 && val2==0) break;
                return new AnyValue(String.format(Locale.US,"%08X",val1));
            }
            while (false);
            return ret;
        }
    }
    /**
     * Escapes only <, >, & and ". A builder is created at the first such character and the
     * unchanged runs between matches are copied in, so text with no special character is returned
     * as is. Empty text gives null.
     */
    public static class Func_htmlencode extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                String pStr=m_params.get(0).getString(json);
                if (pStr==null || pStr.length()<1) break;
                char c,buf[]=pStr.toCharArray();
                StringBuilder b=null;
                int pos=0,start=0;
                while (pos<buf.length)
                {
                    c=buf[pos++];
                    if (c=='<' || c=='>' || c=='&' || c=='"')
                    {
                        if (b==null)
                            b=new StringBuilder(buf.length+32);
                        if (start<pos-1)
                            b.append(buf,start,pos-1-start);
                        if (c=='<')
                            b.append("&lt;");
                        else if (c=='>')
                            b.append("&gt;");
                        else if (c=='&')
                            b.append("&amp;");
                        else
                            b.append("&quot;");
                        start=pos;
                    }
                }
                if (b!=null)
                {
                    b.append(buf,start,buf.length-start);
                    pStr=b.toString();
                }
                return new AnyValue(pStr);
            }
            while (false);
            return ret;
        }
    }
    public static class Func_iif extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<2) break;
                if (m_params.size()==2) m_params.add(new AnyValue());
                boolean val=m_params.get(0).getBool(json);
                if (val) return m_params.get(1);
                return m_params.get(2);
            }
            while (false);
            return ret;
        }
    }
    /**
     * Adds the second parameter, or 1 when it is absent.
     */
    public static class Func_incof extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                if (m_params.size()==1) m_params.add(new AnyValue(1));
                int val=m_params.get(0).getInt(json);
                val+=m_params.get(1).getInt(json);
                return new AnyValue(val);
            }
            while (false);
            return ret;
        }
    }
    /**
     * Splits an 8-digit int as val/10000, val/100%100 and val%100 with no range checks: 12345678
     * gives "1234-56-78". Values under 10000000 give null.
     */
    public static class Func_int2date extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                int val=m_params.get(0).getInt(json);
                if (val<10000000) break;
                String pStr=String.format(Locale.US,"%04d-%02d-%02d",val/10000,val/100%100,val%100);
                return new AnyValue(pStr);
            }
            while (false);
            return ret;
        }
    }
    public static class Func_intval extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                int val=m_params.get(0).getInt(json);
                return new AnyValue(val);
            }
            while (false);
            return ret;
        }
    }
    /**
     * Takes the first branch when value % n is 0; with n=3 that is rows 3, 6 and 9.
     */
    public static class Func_lastof extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<3) break;
                if (m_params.size()==3) m_params.add(new AnyValue());
                int val1=m_params.get(0).getInt(json);
                int val2=m_params.get(1).getInt(json);
                if (val2<1) break;
                if (val1%val2==0) return m_params.get(2);
                return m_params.get(3);
            }
            while (false);
            return ret;
        }
    }
    public static class Func_later extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<2) break;
                if (m_params.size()==2) m_params.add(new AnyValue());
                int val=m_params.get(0).getInt(json);
                if (val>1) return m_params.get(1); // later
                return m_params.get(2);
            }
            while (false);
            return ret;
        }
    }
    /**
     * The reverse of firstof: the first branch is taken for every value whose remainder is not 1.
     */
    public static class Func_laterof extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<3) break;
                if (m_params.size()==3) m_params.add(new AnyValue());
                int val1=m_params.get(0).getInt(json);
                int val2=m_params.get(1).getInt(json);
                if (val2<1) break;
                if (val1%val2!=1) return m_params.get(2);
                return m_params.get(3);
            }
            while (false);
            return ret;
        }
    }
    /**
     * Keeps the first len characters; a length at or past the end returns the whole string.
     */
    public static class Func_left extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<2) break;
                String pStr=m_params.get(0).getString(json);
                if (pStr==null || pStr.length()<1) break;
                int len=m_params.get(1).getInt(json);
                if (len>=pStr.length()) return new AnyValue(pStr);
                return new AnyValue(pStr.substring(0,len));
            }
            while (false);
            return ret;
        }
    }
    /**
     * Compares as doubles, so keys holding decimal text compare by value.
     */
    public static class Func_lessif extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<3) break;
                if (m_params.size()==3) m_params.add(new AnyValue());
                double d1=m_params.get(0).getDouble(json);
                double d2=m_params.get(1).getDouble(json);
                if (d1<d2) ret=m_params.get(2);
                else ret=m_params.get(3);
                return ret;
            }
            while (false);
            return ret;
        }
    }
    /**
     * Reads the first ten characters and splits them on '-', '/' or '.'. Exactly three numeric
     * parts are then printed with the unit characters in the pattern, so leading zeros drop out.
     * Anything else gives null.
     */
    public static class Func_longdate extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                String pStr=m_params.get(0).getString(json);
                if (pStr==null || pStr.length()<1) break;
                if (pStr.length()>10) pStr=pStr.substring(0,10);
                String a[]=pStr.split("-|/|\\.");
                if (a.length!=3) break;
                try
                {
                    pStr=String.format(Locale.US,"%d年%d月%d日",
                        Integer.parseInt(a[0]),
                        Integer.parseInt(a[1]),
                        Integer.parseInt(a[2])
                        );
                    ret=new AnyValue(pStr);
                }
                catch (Exception e)
                { ret=null; }
            }
            while (false);
            return ret;
        }
    }
    public static class Func_lowercase extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                String pStr=m_params.get(0).getString(json);
                if (pStr==null || pStr.length()<1) break;
                ret=new AnyValue(pStr.toLowerCase(Locale.US));
            }
            while (false);
            return ret;
        }
    }
    /**
     * Works in doubles and returns an int when the result is whole, so "5-2" prints "3" rather
     * than "3.00". Results outside the int range stay double, because the cast then changes the
     * value.
     */
    private static class Func_minus extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            if (m_params.size()>1)
            {
                double val=m_params.get(0).getDouble(json);
                val-=m_params.get(1).getDouble(json);
                int ival=(int)val;
                if (ival==val)
                    return new AnyValue(ival);
                return new AnyValue(val);
            }
            return null;
        }
    }
    /**
     * Int remainder built by '%'. A divisor of zero or less gives the string "NaN". Java keeps the
     * dividend's sign, so -7 % 3 gives -1.
     */
    private static class Func_modes extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            if (m_params.size()>1)
            {
                int val=m_params.get(0).getInt(json);
                int mod=m_params.get(1).getInt(json);
                if (mod<=0) return new AnyValue("NaN");
                val%=mod;
                return new AnyValue(val);
            }
            return null;
        }
    }
    public static class Func_moreif extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<3) break;
                if (m_params.size()==3) m_params.add(new AnyValue());
                double d1=m_params.get(0).getDouble(json);
                double d2=m_params.get(1).getDouble(json);
                if (d1>d2) ret=m_params.get(2);
                else ret=m_params.get(3);
                return ret;
            }
            while (false);
            return ret;
        }
    }
    /**
     * 2.5*2 gives 5.0, which is whole and so is returned as the int 5.
     */
    private static class Func_multi extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            if (m_params.size()>1)
            {
                double val=m_params.get(0).getDouble(json);
                val*=m_params.get(1).getDouble(json);
                int ival=(int)val;
                if (ival==val)
                    return new AnyValue(ival);
                return new AnyValue(val);
            }
            return null;
        }
    }
    public static class Func_nl2br extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            try
            {
                do
                {
                    if (m_params.size()<1) break;
                    String pStr=m_params.get(0).getString(json);
                    if (pStr==null || pStr.length()<1) break;
                    // A whole run of CR and LF characters becomes one "<br/>", so a blank line
                    // between paragraphs collapses to a single break.
                    ret=new AnyValue(pStr.replaceAll("[\n\r]+","<br/>"));
                }
                while (false);
            }
            catch (Exception e)
            { ret=null; }
            return ret;
        }
    }
    public static class Func_numberif extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<2) break;
                if (m_params.size()==2) m_params.add(new AnyValue());
                String pStr=m_params.get(0).getString(json);
                // Uses the same pattern as parseVar, which also matches an empty string, so ""
                // takes the number branch.
                if (pStr!=null && pStr.matches("[+-]?\\d*(\\.\\d+)?"))
                    return m_params.get(1); // number
                return m_params.get(2);
            }
            while (false);
            return ret;
        }
    }
    /**
     * Incremented first, like evenif, so an even value such as ROWID 2 takes the first branch.
     */
    public static class Func_oddif extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<2) break;
                if (m_params.size()==2) m_params.add(new AnyValue());
                int val=m_params.get(0).getInt(json);
                ++val;
                if (val%2==1) return m_params.get(1);
                return m_params.get(2);
            }
            while (false);
            return ret;
        }
    }
    private static class Func_plus extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            if (m_params.size()>1)
            {
                double val=m_params.get(0).getDouble(json);
                val+=m_params.get(1).getDouble(json);
                int ival=(int)val;
                if (ival==val)
                    return new AnyValue(ival);
                return new AnyValue(val);
            }
            return null;
        }
    }
    public static class Func_right extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<2) break;
                String pStr=m_params.get(0).getString(json);
                if (pStr==null || pStr.length()<1) break;
                int len=m_params.get(1).getInt(json);
                if (len>=pStr.length()) return new AnyValue(pStr);
                // Keeps the last len characters.
                return new AnyValue(pStr.substring(pStr.length()-len,pStr.length()));
            }
            while (false);
            return ret;
        }
    }
    /**
     * round(value[,digits]). Zero digits adds 0.5 and truncates. Negative digits round to tens,
     * hundreds and so on. Positive digits use printf formatting and then trim extra zeros.
     */
    public static class Func_round extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                if (m_params.size()==1) m_params.add(new AnyValue(0));
                double val1=m_params.get(0).getDouble(json);
                int val2=m_params.get(1).getInt(json);
                int i,ival=10;
                if (val2==0)
                {
                    i=(int)(0.5+val1);
                    return new AnyValue(i);
                }
                // ival becomes 10 to the power of -digits: for -2 it is 100, so 1234 gives
                // (int)(12.34+0.5)=12 and then 1200.
                if (val2<0)
                {
                    i=val2;
                    while (++i!=0)
                        ival*=10;
                    i=(int)(val1/ival+0.5);
                    return new AnyValue(i*ival);
                }
                // The doubled percent survives the first format, so digits 3 produce the pattern
                // "%.3f".
                String format="%%.%df";
                String pStr;
                pStr=String.format(Locale.US,format,val2);
                pStr=String.format(pStr,val1);
                // Beyond two decimals, trailing zeros are cut but two places are kept: 1.5 with 3
                // digits gives "1.500" and then "1.50".
                if (val2>2)
                {
                    int len=pStr.indexOf('.')+3;
                    int pos=pStr.length();
                    while (pos>len)
                    {
                        if (pStr.charAt(pos-1)!='0') break;
                        --pos;
                    }
                    pStr=pStr.substring(0,pos);
                }
                return new AnyValue(pStr);
            }
            while (false);
            return ret;
        }
    }
    /**
     * Prints month and zero-padded day from the first ten characters; the year part is read but
     * not printed.
     */
    public static class Func_shortdate extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                String pStr=m_params.get(0).getString(json);
                if (pStr==null || pStr.length()<1) break;
                if (pStr.length()>10) pStr=pStr.substring(0,10);
                String a[]=pStr.split("-|/|\\.");
                if (a.length!=3) break;
                try
                {
                    pStr=String.format(Locale.US,"%d月%02d日",
                        Integer.parseInt(a[1]),
                        Integer.parseInt(a[2])
                        );
                    ret=new AnyValue(pStr);
                }
                catch (Exception e)
                { ret=null; }
            }
            while (false);
            return ret;
        }
    }
    /**
     * Dates in the current calendar year print as month and day with unit characters; other years
     * print as zero-padded yyyy-MM-dd.
     */
    public static class Func_smartdate extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                String pStr=m_params.get(0).getString(json);
                if (pStr==null || pStr.length()<1) break;
                if (pStr.length()>10) pStr=pStr.substring(0,10);
                String a[]=pStr.split("-|/|\\.");
                if (a.length!=3) break;
                try
                {
                    Calendar cal=Calendar.getInstance();
                    if (cal.get(Calendar.YEAR)==Integer.parseInt(a[0]))
                        pStr=String.format(Locale.US,"%d月%d日",
                            Integer.parseInt(a[1]),Integer.parseInt(a[2]));
                    else
                        pStr=String.format(Locale.US,"%04d-%02d-%02d",
                            Integer.parseInt(a[0]),Integer.parseInt(a[1]),Integer.parseInt(a[2]));
                    ret=new AnyValue(pStr);
                }
                catch (Exception e)
                { ret=null; }
            }
            while (false);
            return ret;
        }
    }
    /**
     * substr(text,start[,count]). A start past the end gives "". A count below 1, or one that
     * reaches the end, keeps the rest of the string.
     */
    public static class Func_substr extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<2) break;
                if (m_params.size()==2) m_params.add(new AnyValue(0));
                String pStr=m_params.get(0).getString(json);
                int p1=m_params.get(1).getInt(json);
                if (pStr==null) break;
                if (pStr.length()<p1) pStr="";
                else
                {
                    int p2=m_params.get(2).getInt(json);
                    if (p2>=1 && p1+p2<pStr.length())
                        pStr=pStr.substring(p1,p1+p2);
                    else
                        pStr=pStr.substring(p1);
                }
                return new AnyValue(pStr);
            }
            while (false);
            return ret;
        }
    }
    /**
     * Formats epoch seconds as HH:mm:ss in the default zone. A positive second parameter cuts the
     * text, so 5 keeps hours and minutes.
     */
    public static class Func_timeof extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                if (m_params.size()==1) m_params.add(new AnyValue(0));
                long val=m_params.get(0).getInt(json)*1000L;
                int ilen=m_params.get(1).getInt(json);
                Date dt=new Date();
                dt.setTime(val);
                Calendar cal=Calendar.getInstance();
                cal.setTime(dt);
                String pStr=String.format(Locale.US,"%02d:%02d:%02d",
                    cal.get(Calendar.HOUR_OF_DAY),cal.get(Calendar.MINUTE),cal.get(Calendar.SECOND));
                if (ilen>0) pStr=pStr.substring(0,ilen);
                return new AnyValue(pStr);
            }
            while (false);
            return ret;
        }
    }
    /**
     * Cuts text to a display width. Characters above 0x00fa count as two columns and the suffix,
     * "..." by default, counts by its length. For "abcdefghij" with max 8, the width is 10, max
     * becomes 5, and the result is "abcde...".
     */
    public static class Func_trimwidth extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<2) break;
                if (m_params.size()==2) m_params.add(new AnyValue("..."));
                String pStr=m_params.get(0).getString(json);
                if (pStr==null || pStr.length()<1) break;
                int max=m_params.get(1).getInt(json);
                // A string shorter than max/2 is returned at once, since two columns per character
                // still keep it under max.
                if (max<1 || pStr.length()<max/2) return new AnyValue(pStr);
                String one=m_params.get(2).getString(json);
                char c,buf[]=pStr.toCharArray();
                int i=0,j=0;
                // A text that fits in max is returned unchanged.
                for (char w: buf) i+=w>0x00fa?2:1;
                if (i<=max) return new AnyValue(pStr);
                i=0;
                if (one!=null) max-=one.length();
                // Characters are taken until the width reaches the reduced max, so a two-column
                // character can pass it by one.
                while (i<max)
                {
                    c=buf[j++];
                    i+=c>0x00fa?2:1;
                }
                pStr=pStr.substring(0,j);
                if (one!=null) pStr+=one;
                return new AnyValue(pStr);
            }
            while (false);
            return ret;
        }
    }
    /**
     * Produced for unrecognised pipe names; its only parameter is the name.
     */
    private static class Func_unknown extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            if (m_params.size()>0)
            {
                String str=m_params.get(0).getString(json);
                return new AnyValue("unknown function "+str);
            }
            return null;
        }
    }
    /**
     * The reverse of iif: the second parameter when the test is false, the third when it is true.
     */
    public static class Func_unless extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<2) break;
                if (m_params.size()==2) m_params.add(new AnyValue());
                boolean val=m_params.get(0).getBool(json);
                if (val) return m_params.get(2);
                return m_params.get(1);
            }
            while (false);
            return ret;
        }
    }
    public static class Func_uppercase extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            try
            {
                do
                {
                    if (m_params.size()<1) break;
                    String pStr=m_params.get(0).getString(json);
                    if (pStr==null || pStr.length()<1) break;
                    ret=new AnyValue(pStr.toUpperCase(Locale.US));
                }
                while (false);
            }
            catch (Exception e)
            { ret=null; }
            return ret;
        }
    }
    public static class Func_urlencode extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            try
            {
                do
                {
                    if (m_params.size()<1) break;
                    String pStr=m_params.get(0).getString(json);
                    if (pStr==null || pStr.length()<1) break;
                    // Encodes as UTF-8 form data, so a space becomes '+'.
                    ret=new AnyValue(URLEncoder.encode(pStr,"utf-8"));
                }
                while (false);
            }
            catch (Exception e)
            { ret=null; }
            return ret;
        }
    }
    /**
     * Selects a parameter by zero-based index: valueinc(0,a,b) gives a. Indexes outside the listed
     * values give null.
     */
    public static class Func_valueinc extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                int val=m_params.get(0).getInt(json);
                ++val;
                if (val<=0 || val>=m_params.size()) ret=null;
                else ret=m_params.get(val);
                return ret;
            }
            while (false);
            return ret;
        }
    }
    /**
     * Selects a parameter by one-based index: valueof(2,a,b) gives b. Zero or an index past the
     * list gives null.
     */
    public static class Func_valueof extends FuncNode
    {
        public AnyValue execute(JSONObject json)
        {
            AnyValue ret=null;
            do
            {
                if (m_params.size()<1) break;
                int val=m_params.get(0).getInt(json);
                if (val<=0 || val>=m_params.size()) ret=null;
                else ret=m_params.get(val);
                return ret;
            }
            while (false);
            return ret;
        }
    }
    /**
     * if, elseif, else and unless all report IF, which is how the parser matches their closing
     * tags and finds the if chain.
     */
    private enum TagType
    {
        ROOT,
        RAW,
        VAR,
        INCLUDE,
        IF,
        LOOP,
        NAVIGATE,
    }
    /**
     * The parser builds the tree through addChild, getParent, getType, mustClose and initAttr, and
     * render walks it through output, which only appends to the shared buffer.
     */
    private static interface TagNode
    {
        public void addChild(TagNode pChild);
        public void setParent(TagNode pParent);
        public TagNode getParent();
        public TagType getType();
        /**
         * True makes the node the open container right after it is added, so later text and tags
         * nest inside it until its closing tag.
         */
        public boolean mustClose();
        /**
         * Returning false makes the parser drop the node.
         */
        public boolean initAttr(Map<String,String> attrs);
        public void output(JSONObject json,StringBuilder buffer);
    }
    /**
     * Literal text between markers; it has no children, so addChild does nothing.
     */
    private static class TagRaw implements TagNode
    {
        private TagNode m_parent;
        private String m_buffer;
        public TagRaw()
        { m_buffer=""; }
        public boolean mustClose()
        { return false; }
        public boolean initAttr(Map<String,String> attrs)
        { return true; }
        public void output(JSONObject json,StringBuilder buffer)
        {
            if (m_buffer.length()>0)
                buffer.append(m_buffer);
        }
        public void addChild(TagNode pChild)
        { }
        public void setParent(TagNode pParent)
        { m_parent=pParent; }
        public TagNode getParent()
        { return m_parent; }
        public TagType getType()
        { return TagType.RAW; }
        public void setData(String data)
        {
            if (data==null) m_buffer="";
            else m_buffer=data;
        }
    }
    /**
     * Top container; getParent returns null, which ends the parser's loop if a closing tag pops
     * past it.
     */
    private static class TagRoot implements TagNode
    {
        private final ArrayList<TagNode> m_childs;
        public TagRoot()
        { m_childs=new ArrayList<TagNode>(); }
        public boolean mustClose()
        { return false; }
        public boolean initAttr(Map<String,String> attrs)
        { return true; }
        public void output(JSONObject json,StringBuilder buffer)
        {
            for (TagNode n: m_childs)
                n.output(json,buffer);
        }
        public void addChild(TagNode pChild)
        {
            if (pChild!=null)
            {
                pChild.setParent(this);
                m_childs.add(pChild);
            }
        }
        public void setParent(TagNode pParent)
        { }
        public TagNode getParent()
        { return null; }
        public TagType getType()
        { return TagType.ROOT; }
    }
    /**
     * Has two modes. Print mode evaluates an expression and appends it. Capture mode renders its
     * children into a scratch buffer, stores that text in the json under the name, and prints
     * nothing, so tags after it can read the key.
     */
    private static class TagVar implements TagNode
    {
        private boolean m_mustClose;
        private ArrayList<TagNode> m_childs;
        private TagNode m_parent;
        private AnyValue m_value;
        public TagVar()
        { m_mustClose=false; }
        public void setMustClose()
        {
            m_mustClose=true;
            // Only capture mode gets a child list; the parser adds children only to nodes that
            // must close.
            m_childs=new ArrayList<TagNode>();
        }
        public boolean mustClose()
        { return m_mustClose; }
        public boolean initAttr(Map<String,String> attrs)
        {
            String pStr;
            if (attrs.containsKey("name"))
            {
                pStr=attrs.get("name");
                // In capture mode the name is kept as a literal string and used as the key; in
                // print mode it is parsed as a full expression.
                if (m_mustClose)
                    m_value=new AnyValue(pStr);
                else
                    m_value=parseVar(pStr,false);
                if (m_value!=null) return true;
            }
            return false;
        }
        public void output(JSONObject json,StringBuilder buffer)
        {
            if (m_value!=null)
            {
                if (m_mustClose)
                {
                    StringBuilder _sTemp=new StringBuilder(32);
                    String key;
                    for (TagNode n: m_childs)
                        n.output(json,_sTemp);
                    // The key is a plain string, so no json is needed to read it.
                    key=m_value.getString(null);
                    try
                    { json.put(key,_sTemp.toString()); }
                    catch (Exception e)
                    { }
                }
                else
                {
                    // StringBuilder appends a null result as the text "null".
                    buffer.append(m_value.getString(json));
                }
            }
        }
        public void addChild(TagNode pChild)
        {
            if (pChild!=null)
            {
                pChild.setParent(this);
                m_childs.add(pChild);
            }
        }
        public void setParent(TagNode pParent)
        { m_parent=pParent; }
        public TagNode getParent()
        { return m_parent; }
        public TagType getType()
        { return TagType.VAR; }
    }
    /**
     * Renders another view inline. name is read in simple mode: a bare word is a json key, text
     * with '/' or in quotes is a literal. A block attribute alone turns into the key ".".
     */
    private static class TagInclude implements TagNode
    {
        private AnyValue m_name;
        private TagNode m_parent;
        public boolean mustClose()
        { return false; }
        public boolean initAttr(Map<String,String> attrs)
        {
            String pStr=null;
            if (attrs.containsKey("name"))
                pStr=attrs.get("name");
            else if (attrs.containsKey("block"))
                pStr=".";
            else
                return false;
            m_name=parseVar(pStr);
            return m_name!=null;
        }
        public void output(JSONObject json,StringBuilder buffer)
        {
            do
            {
                if (m_name==null) break;
                String pStr=m_name.getString(json);
                if (pStr==null || pStr.length()<1) break;
                // The included view gets a serialized copy of the current data, so its writes do
                // not reach this tree's json. It is loaded and cached like a top-level render.
                pStr=render(pStr,json.toString());
                if (pStr==null) break;
                buffer.append(pStr);
            }
            while (false);
        }
        public void addChild(TagNode pChild)
        { }
        public void setParent(TagNode pParent)
        { m_parent=pParent; }
        public TagNode getParent()
        { return m_parent; }
        public TagType getType()
        { return TagType.INCLUDE; }
    }
    private enum Opcode
    {
        NOTEMPTY,
        EMPTY,
        NOTEXIST,
        EXIST,
        ODD,
        EVEN,
        EQUAL,
        NOTEQUAL,
        CONTAIN,
        NUMBER,
        MORE,
        NOTMORE,
        LESS,
        NOTLESS,
        FIRSTOF,
        LASTOF,
        FIRST,
        LATER,
        FILEOF,
        BITAND,
    }
    /**
     * Renders its children when checkValue passes. m_next links later elseif or else branches, and
     * m_skipped tells them that an earlier branch already produced output.
     */
    private static class TagIf implements TagNode
    {
        private AnyValue m_name;
        private Opcode m_opcode;
        private AnyValue m_value;
        private TagNode m_parent;
        private TagIf m_next;
        protected final ArrayList<TagNode> m_childs;
        /**
         * True means an earlier branch in the chain already rendered, so this one outputs nothing.
         */
        protected boolean m_skipped;
        public TagIf()
        {
            m_opcode=Opcode.NOTEMPTY;
            m_childs=new ArrayList<TagNode>();
            m_skipped=false;
        }
        public boolean mustClose()
        { return true; }
        public boolean initAttr(Map<String,String> attrs)
        {
            // Without a name the test reads ROWID, so inside a loop "<tpl:if opcode='odd'>" tests
            // the row number.
            String p,val="ROWID";
            if (attrs.containsKey("name"))
                val=attrs.get("name");
            m_name=parseVar(val);
            if (m_name==null)
                return false;
            p="";
            val=null;
            if (attrs.containsKey("value"))
                val=attrs.get("value");
            if (attrs.containsKey("opcode"))
            {
                p=attrs.get("opcode");
                // The four ordering opcodes default their value to 0 when none is given.
                if (val==null)
                    if (",more,notmore,less,notless,".contains(p))
                        val="0";
            }
            else
                if (val!=null)
                    p="equal";
            if (p.length()<1) m_opcode=Opcode.NOTEMPTY;
            else if (p.equals("notempty")) m_opcode=Opcode.NOTEMPTY;
            else if (p.equals("empty")) m_opcode=Opcode.EMPTY;
            else if (p.equals("notexist")) m_opcode=Opcode.NOTEXIST;
            else if (p.equals("exist")) m_opcode=Opcode.EXIST;
            else if (p.equals("number")) m_opcode=Opcode.NUMBER;
            else if (p.equals("odd")) m_opcode=Opcode.ODD;
            else if (p.equals("even")) m_opcode=Opcode.EVEN;
            else if (p.equals("first")) m_opcode=Opcode.FIRST;
            else if (p.equals("later")) m_opcode=Opcode.LATER;
            else
            {
                if (val==null) return false;
                // The comparison value uses the full expression parser, so keys and arithmetic are
                // allowed.
                m_value=parseVar(val,false);
                if (m_value==null)
                    return false;
                if (p.equals("equal")) m_opcode=Opcode.EQUAL;
                else if (p.equals("notequal")) m_opcode=Opcode.NOTEQUAL;
                else if (p.equals("contain")) m_opcode=Opcode.CONTAIN;
                else if (p.equals("more")) m_opcode=Opcode.MORE;
                else if (p.equals("notmore")) m_opcode=Opcode.NOTMORE;
                else if (p.equals("less")) m_opcode=Opcode.LESS;
                else if (p.equals("notless")) m_opcode=Opcode.NOTLESS;
                else if (p.equals("firstof")) m_opcode=Opcode.FIRSTOF;
                else if (p.equals("lastof")) m_opcode=Opcode.LASTOF;
                else if (p.equals("fileof")) m_opcode=Opcode.FILEOF;
                else if (p.equals("bitand")) m_opcode=Opcode.BITAND;
                else
                    return false;
            }
            return true;
        }
        public void output(JSONObject json,StringBuilder buffer)
        {
            // A result below 1 covers both failure (0) and a value that cannot be compared (-1).
            int temp=checkValue(json);
            if (temp<1)
                setSkipped(false);
            else
            {
                setSkipped(true);
                for (TagNode n: m_childs)
                    n.output(json,buffer);
            }
        }
        public void addChild(TagNode pChild)
        {
            if (pChild!=null)
            {
                pChild.setParent(this);
                m_childs.add(pChild);
            }
        }
        public void setParent(TagNode pParent)
        { m_parent=pParent; }
        public TagNode getParent()
        { return m_parent; }
        public TagType getType()
        { return TagType.IF; }
        /**
         * Passing true suppresses the whole rest of the chain. Passing false clears only the next
         * branch, which then runs its own test and passes its result on.
         */
        public void setSkipped(boolean skipped)
        {
            m_skipped=skipped;
            if (m_next!=null)
                if (skipped)
                    m_next.setSkipped(true);
                else
                    m_next.m_skipped=false;
        }
        public boolean setNext(TagIf next)
        { m_next=next; return true; }
        private boolean isEmpty(Object oCheck)
        {
            // "", "0" and "false" count as empty; an object or array never does, because its text
            // is at least "{}" or "[]".
            String sVal=oCheck.toString();
            if (sVal.length()<1) return true;
            return sVal.equals("0") || sVal.equals("false");
        }
        /**
         * Returns 1 for true, 0 for false, and -1 when the name has no string value, is not
         * numeric for a numeric test, or the opcode has no test. The existence opcodes use
         * getValue, so a literal name reads as not existing.
         */
        protected int checkValue(JSONObject json)
        {
            if (m_name==null) return 0;
            if (m_opcode==Opcode.NOTEMPTY)
            {
                Object oCheck=m_name.getValue(json);
                if (oCheck==null || isEmpty(oCheck)) return 0;
            }
            else if (m_opcode==Opcode.EMPTY)
            {
                Object oCheck=m_name.getValue(json);
                if (oCheck!=null && !isEmpty(oCheck)) return 0;
            }
            else if (m_opcode==Opcode.NOTEXIST)
            {
                Object oCheck=m_name.getValue(json);
                if (oCheck!=null) return 0;
            }
            else if (m_opcode==Opcode.EXIST)
            {
                Object oCheck=m_name.getValue(json);
                if (oCheck==null) return 0;
            }
            else
            {
                String sVal=m_name.getString(json);
                // A missing key gives -1 for every remaining opcode, notequal included.
                if (sVal==null)
                    return -1;
                if (m_opcode==Opcode.EQUAL)
                {
                    if (m_value==null) return 0;
                    String sCmp=m_value.getString(json);
                    if (sCmp==null || !sVal.equals(sCmp)) return 0;
                }
                else if (m_opcode==Opcode.NOTEQUAL)
                {
                    if (m_value==null) return 0;
                    String sCmp=m_value.getString(json);
                    if (sCmp!=null && sVal.equals(sCmp)) return 0;
                }
                else if (m_opcode==Opcode.CONTAIN)
                {
                    if (m_value==null) return 0;
                    String sCmp=m_value.getString(json);
                    if (sCmp==null || !sVal.contains(sCmp)) return 0;
                }
                else if (m_opcode==Opcode.NUMBER)
                {
                    if (!sVal.matches("[+-]?\\d*(\\.\\d+)?")) return 0;
                }
                else // numeric opcode
                {
                    // Decimals such as "2.5" pass the pattern but fail Long.parseLong, so they are
                    // tested as 0.
                    if (!sVal.matches("[+-]?\\d*(\\.\\d+)?"))
                        return -1;
                    long iVal=0;
                    try
                    { iVal=Long.parseLong(sVal); }
                    catch (Exception e) { iVal=0; }
                    if (m_opcode==Opcode.FIRST)
                    {
                        if (iVal!=1) return 0;
                    }
                    else if (m_opcode==Opcode.LATER)
                    {
                        if (iVal<2) return 0;
                    }
                    else if (m_opcode==Opcode.ODD)
                    {
                        if (iVal%2==0) return 0;
                    }
                    else if (m_opcode==Opcode.EVEN)
                    {
                        if (iVal%2!=0) return 0;
                    }
                    else if (m_opcode==Opcode.MORE)
                    {
                        if (m_value==null) return 0;
                        if (iVal<=m_value.getInt(json)) return 0;
                    }
                    else if (m_opcode==Opcode.NOTMORE)
                    {
                        if (m_value==null) return 0;
                        if (iVal>m_value.getInt(json)) return 0;
                    }
                    else if (m_opcode==Opcode.LESS)
                    {
                        if (m_value==null) return 0;
                        if (iVal>=m_value.getInt(json)) return 0;
                    }
                    else if (m_opcode==Opcode.NOTLESS)
                    {
                        if (m_value==null) return 0;
                        if (iVal<m_value.getInt(json)) return 0;
                    }
                    else if (m_opcode==Opcode.FIRSTOF)
                    {
                        if (m_value==null) return 0;
                        int code=m_value.getInt(json);
                        // With 3 this passes rows 1, 4 and 7; a zero divisor fails the test.
                        if (code==0 || iVal%code!=1) return 0;
                    }
                    else if (m_opcode==Opcode.LASTOF)
                    {
                        if (m_value==null) return 0;
                        int code=m_value.getInt(json);
                        if (code==0 || iVal%code!=0) return 0;
                    }
                    else if (m_opcode==Opcode.BITAND)
                    {
                        if (m_value==null) return 0;
                        // Passes when the value shares any set bit with the operand: 6 against 2
                        // passes, 4 against 2 does not.
                        if ((m_value.getInt(json)&iVal)==0) return 0;
                    }
                    else // unknown
                        return -1;
                }
            }
            return 1;
        }
    }
    /**
     * Like if, but does nothing when an earlier branch already rendered.
     */
    private static class TagElseif extends TagIf
    {
        public void output(JSONObject json,StringBuilder buffer)
        {
            int temp;
            if (m_skipped)
                return;
            temp=checkValue(json);
            if (temp<1)
                setSkipped(false);
            else
            {
                setSkipped(true);
                for (TagNode n: m_childs)
                    n.output(json,buffer);
            }
        }
    }
    /**
     * Takes no attributes and cannot be followed by another branch; it renders only when no
     * earlier branch in the chain did.
     */
    private static class TagElse extends TagIf
    {
        public boolean initAttr(Map<String,String> attrs)
        { return true; }
        public boolean setNext(TagIf pNext)
        { return false; }
        public void output(JSONObject json,StringBuilder buffer)
        {
            if (m_skipped)
                return;
            for (TagNode n: m_childs)
                n.output(json,buffer);
        }
    }
    /**
     * Renders only when checkValue is exactly 0, so a missing or non-numeric key (-1) renders
     * neither this nor the following else.
     */
    private static class TagUnless extends TagIf
    {
        public void output(JSONObject json,StringBuilder buffer)
        {
            int temp=checkValue(json);
            if (temp!=0)
                setSkipped(false);
            else
            {
                setSkipped(true);
                for (TagNode n: m_childs)
                    n.output(json,buffer);
            }
        }
    }
    /**
     * Repeats its children for each element of an array, or each value of an object, found under
     * name. Each element becomes the json for its children, with the row number added under the
     * rowid key.
     */
    private static class TagLoop implements TagNode
    {
        private final ArrayList<TagNode> m_childs;
        private TagNode m_parent;
        private AnyValue m_name;
        /**
         * m_base is the zero-based index of the first row; m_size caps the row count, and 0 means
         * no cap.
         */
        private int m_base,m_size;
        private String m_rowid;
        public TagLoop()
        {
            m_childs=new ArrayList<TagNode>();
            m_rowid="ROWID";
        }
        public boolean mustClose()
        { return true; }
        public boolean initAttr(Map<String,String> attrs)
        {
            String pStr;
            if (attrs.containsKey("name"))
            {
                pStr=attrs.get("name");
                m_name=parseVar(pStr);
            }
            else m_name=null;
            if (m_name==null) return false;
            if (attrs.containsKey("size"))
            {
                pStr=attrs.get("size");
                try
                { m_size=Integer.parseInt(pStr); }
                catch (Exception e)
                { m_size=0; }
            }
            else m_size=0;
            m_base=0;
            if (attrs.containsKey("base"))
            {
                pStr=attrs.get("base");
                // base is one-based: base="3" skips two elements and starts ROWID at 3.
                try
                { m_base=Integer.parseInt(pStr)-1; }
                catch (Exception e)
                { m_base=0; }
            }
            if (attrs.containsKey("rowid"))
                m_rowid=attrs.get("rowid");
            return true;
        }
        public void output(JSONObject json,StringBuilder buffer)
        {
            if ((m_name==null)) return;
            Object obj=m_name.getValue(json);
            if ((obj==null)) return;
            int row,maxlen;
            maxlen=m_size;
            row=m_base;
            if (obj instanceof JSONObject)
            {
                JSONObject jobj=(JSONObject)obj;
                // An object needs more than m_base keys, or nothing is rendered.
                if (jobj.length()<m_base+1) return;
                // Keys are visited in the order JSONObject.keys() returns them.
                Iterator<String> it=jobj.keys();
                for (int i=0; i<m_base && it.hasNext(); ++i)
                    it.next(); // ignore top n records
                while (it.hasNext())
                {
                    String skey=(String)it.next();
                    try
                    {
                        Object o=jobj.get(skey);
                        ++row;
                        _execSub(o,row,buffer);
                    }
                    catch (Exception e)
                    { }
                    // maxlen starts at m_size, so with size 0 it counts down past zero and never
                    // stops the loop early.
                    if (--maxlen==0) break;
                }
            }
            else if (obj instanceof JSONArray)
            {
                JSONArray jary=(JSONArray)obj;
                if (jary.length()<m_base+1) return;
                // maxlen becomes an end index: base="3" with size 5 covers indexes 2 to 6, capped
                // at the array length.
                maxlen+=m_base;
                if (m_size<1 || maxlen>jary.length()) maxlen=jary.length();
                // The array try block surrounds the whole loop, so one failing element ends the
                // remaining rows; the object version catches per key.
                try
                {
                    for (int i=m_base;i<maxlen;++i)
                    {
                        Object o=jary.get(i);
                        ++row;
                        _execSub(o,row,buffer);
                    }
                }
                catch (Exception e)
                { }
            }
            return;
        }
        /**
         * Scalars are wrapped as {"VALUE": text}. An object item is used directly, so keys of the
         * outer data are not visible to the children.
         */
        private void _execSub(Object o,int row,StringBuilder buffer)
        {
            if (o==null) return;
            try
            {
                JSONObject sub;
                if (o instanceof JSONObject)
                    sub=(JSONObject)o;
                else
                {
                    sub=new JSONObject();
                    sub.put("VALUE",o.toString());
                }
                // The row number is written into the item itself and removed after its children
                // render, so an existing key of that name in the item is lost.
                sub.put(m_rowid,row);
                for (TagNode n: m_childs)
                    n.output(sub,buffer);
                sub.remove(m_rowid);
            }
            catch (Exception e)
            { }
        }
        public void addChild(TagNode pChild)
        {
            if (pChild!=null)
            {
                pChild.setParent(this);
                m_childs.add(pChild);
            }
        }
        public void setParent(TagNode pParent)
        { m_parent=pParent; }
        public TagNode getParent()
        { return m_parent; }
        public TagType getType()
        { return TagType.LOOP; }
    }
    /**
     * Builds pagination links, stores them under "_navi" in the json, and renders its children
     * against that object. total is the page count, size is the number of numbered links (10 by
     * default), and page is the query parameter name.
     */
    private static class TagNavigate implements TagNode
    {
        private final ArrayList<TagNode> m_childs;
        private TagNode m_parent;
        private AnyValue m_total;
        private int m_size;
        private boolean m_smart;
        private String m_page,m_url="";
        public TagNavigate()
        { m_childs=new ArrayList<TagNode>(); }
        public boolean mustClose()
        { return true; }
        public boolean initAttr(Map<String,String> attrs)
        {
            String pStr;
            if (attrs.containsKey("total"))
            {
                pStr=attrs.get("total");
                m_total=parseVar(pStr);
                if (m_total==null)
                    return false;
            }
            else
                return false;
            if (attrs.containsKey("size"))
            {
                pStr=attrs.get("size");
                // A non-numeric size throws out of parseXml, which makes render return null.
                m_size=Integer.parseInt(pStr);
            }
            else
                m_size=10;
            if (attrs.containsKey("page"))
                m_page=attrs.get("page");
            else
                m_page="page";
            if (attrs.containsKey("url"))
                m_url=attrs.get("url");
            if (attrs.containsKey("smart"))
            {
                pStr=attrs.get("smart").toLowerCase(Locale.US);
                if (pStr.equals("1") || pStr.equals("true") || pStr.equals("yes"))
                    m_smart=true;
            }
            return true;
        }
        public void output(JSONObject json,StringBuilder buffer)
        {
            if (json==null) return;
            JSONObject sub;
            try
            {
                // An existing "_navi" is reused, so a second navigate in the same render shows the
                // same links without recomputing.
                if (json.has("_navi"))
                    sub=json.getJSONObject("_navi");
                else
                {
                    int page=0;
                    int total=m_total.getInt(json);
                    // With smart set and fewer than two pages, nothing is rendered and "_navi" is
                    // not stored.
                    if (total<2 && m_smart)
                        return;
                    String pStr;
                    // Without a "%d" placeholder after the first character, a pattern is derived
                    // from the url attribute or, when that is empty, from the literal key
                    // "SERVER.REQUEST_URI".
                    if (m_url.indexOf("%d")<=0)
                    {
                        if (m_url.length()<1 && json.has("SERVER.REQUEST_URI"))
                            pStr=json.getString("SERVER.REQUEST_URI");
                        else
                            pStr=m_url;
                        // Existing percent signs are doubled so the only placeholder is the "%d"
                        // inserted below.
                        pStr=pStr.replace("%","%%");
                        int len=m_page.length();
                        int pos=pStr.indexOf(m_page);
                        // Looks for the page name followed by '=' or '/'; the digits after it give
                        // the current page and are replaced by %d. "/list?page=3&x=1" becomes
                        // "/list?page=%d&x=1" with page 3. A match followed by a letter or digit,
                        // as in "pages", is skipped.
                        while (pos>0)
                        {
                            pos+=len;
                            char c=pStr.charAt(pos);
                            if (c=='=' || c=='/')
                            {
                                pos++;
                                page=1;
                                int i=pos;
                                while (i<pStr.length() && Character.isDigit(pStr.charAt(i)))
                                    ++i;
                                try
                                { page=Integer.parseInt(pStr.substring(pos,i)); }
                                catch (Exception e)
                                { }
                                pStr=pStr.substring(0,pos)+"%d"+pStr.substring(i);
                                break;
                            }
                            else if (!Character.isLetterOrDigit(c))
                            {
                                // A match followed by any other character appends "%d" to the end
                                // of the pattern, with page 1.
                                page=1;
                                pStr+="%d";
                                break;
                            }
                            pos=pStr.indexOf(m_page,pos+1);
                        }
                        // No match: the parameter is added with '?' or '&', so "/list" becomes
                        // "/list?page=%d".
                        if (pos<1)
                        {
                            if (pStr.indexOf('?')>=0)
                                pStr+='&';
                            else
                                pStr+='?';
                            pStr+=m_page;
                            pStr+="=%d";
                        }
                    }
                    else
                    {
                        pStr=m_url;
                        // With an explicit pattern, the current page comes from the "GET.<page>"
                        // key; a missing key throws and nothing is rendered.
                        page=json.getInt("GET."+m_page);
                    }
                    if (page<1) page=1;
                    sub=new JSONObject();
                    // first and last are always set; prior and next are set only when such a page
                    // exists.
                    String path=String.format(pStr,1);
                    sub.put("first",path);
                    path=String.format(pStr,total);
                    sub.put("last",path);
                    if (page>1)
                    {
                        path=String.format(pStr,page-1);
                        sub.put("prior",path);
                    }
                    if (page<total)
                    {
                        path=String.format(pStr,page+1);
                        sub.put("next",path);
                    }
                    sub.put("page",page);
                    if (m_size>0)
                    {
                        JSONObject pList=new JSONObject();
                        // The window is centred on the current page: page 7 with size 10 lists
                        // pages 3 to 12, page 1 lists 1 to 10, and no link goes past total.
                        int current=page-m_size/2;
                        if (current<0) current=0;
                        for (int i=1; i<=m_size; ++i)
                        {
                            ++current;
                            if (current>total) break;
                            path=String.format(pStr,current);
                            // Entries use three-digit keys "001", "002" and so on, in window
                            // order.
                            String digit=String.format(Locale.US,"%03d",i);
                            JSONObject pi=new JSONObject();
                            pList.put(digit,pi);
                            pi.put("href",path);
                            pi.put("title",current);
                            if (current==page)
                                pi.put("current","current");
                        }
                        sub.put("list",pList);
                    }
                    // Written into the caller's json, so later tags can read "_navi" too.
                    json.put("_navi",sub);
                }
            }
            catch (Exception e)
            { return; }
            // Children see only the navigation object, so inside the tag {first}, {next} and a
            // loop over list resolve directly.
            for (TagNode n: m_childs)
                n.output(sub,buffer);
        }
        public void addChild(TagNode pChild)
        {
            if (pChild!=null)
            {
                pChild.setParent(this);
                m_childs.add(pChild);
            }
        }
        public void setParent(TagNode pParent)
        { m_parent=pParent; }
        public TagNode getParent()
        { return m_parent; }
        public TagType getType()
        { return TagType.NAVIGATE; }
    }
}
