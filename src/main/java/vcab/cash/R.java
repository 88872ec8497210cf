package vcab.cash;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int activity_horizontal_margin=0x7f040000;
        public static final int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static final int bordergreen=0x7f020000;
        public static final int borderred=0x7f020001;
        public static final int logo=0x7f020002;
        public static final int logooffline=0x7f020003;
        public static final int tab_strip=0x7f020004;
    }
    public static final class id {
        public static final int Belegnummer=0x7f08000a;
        public static final int Datum=0x7f080009;
        public static final int action_settings=0x7f08002c;
        public static final int beleg=0x7f080021;
        public static final int belegnr=0x7f08000b;
        public static final int betrag=0x7f08000c;
        public static final int bezeichnung=0x7f080010;
        public static final int button1=0x7f080001;
        public static final int button2=0x7f08001c;
        public static final int button6=0x7f080028;
        public static final int button7=0x7f080024;
        public static final int date=0x7f080008;
        public static final int datum=0x7f080022;
        public static final int editText1=0x7f080016;
        public static final int editText2=0x7f08001a;
        public static final int editText3=0x7f080019;
        public static final int editText4=0x7f08001b;
        public static final int fahrername=0x7f080027;
        public static final int imageButton1=0x7f08001d;
        public static final int imageView1=0x7f080017;
        public static final int kassastand=0x7f08000f;
        public static final int kdnname=0x7f080011;
        public static final int kunde=0x7f080020;
        public static final int layout=0x7f08000e;
        public static final int listView1=0x7f080000;
        public static final int listView2=0x7f080012;
        public static final int loading=0x7f080005;
        public static final int logonlayout=0x7f080015;
        public static final int progres=0x7f080007;
        public static final int prozent=0x7f080029;
        public static final int realtabcontent=0x7f08002b;
        public static final int relativeLayout1=0x7f080006;
        public static final int split=0x7f08000d;
        public static final int stornobg=0x7f08001e;
        public static final int textView1=0x7f080002;
        public static final int textView11=0x7f08002a;
        public static final int textView2=0x7f080003;
        public static final int textView3=0x7f080004;
        public static final int textView4=0x7f080014;
        public static final int textView5=0x7f080013;
        public static final int textView6=0x7f08001f;
        public static final int textView7=0x7f080026;
        public static final int textView8=0x7f080023;
        public static final int versiontf=0x7f080018;
        public static final int wagennr=0x7f080025;
    }
    public static final class layout {
        public static final int art_der_fahrt=0x7f030000;
        public static final int art_der_fahrt_layout=0x7f030001;
        public static final int extras=0x7f030002;
        public static final int extras_belege=0x7f030003;
        public static final int extras_belege_layout=0x7f030004;
        public static final int extras_layout=0x7f030005;
        public static final int extras_lieferscheine=0x7f030006;
        public static final int extras_lieferscheine_layout=0x7f030007;
        public static final int kunden=0x7f030008;
        public static final int login=0x7f030009;
        public static final int splitdrive=0x7f03000a;
        public static final int storno=0x7f03000b;
        public static final int storno_kunden=0x7f03000c;
        public static final int storno_kunden_layout=0x7f03000d;
        public static final int tab1=0x7f03000e;
        public static final int tab2=0x7f03000f;
        public static final int tab3=0x7f030010;
        public static final int tab4=0x7f030011;
        public static final int tabbar=0x7f030012;
    }
    public static final class menu {
        public static final int main=0x7f070000;
    }
    public static final class string {
        public static final int action_settings=0x7f050002;
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050001;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f060000;
        public static final int AppTheme=0x7f060001;
    }
}
