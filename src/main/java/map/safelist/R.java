package map.safelist;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class array {
        public static final int menu=0x7f050000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int safelist_icon=0x7f020000;
        public static final int safelistqr=0x7f020001;
    }
    public static final class id {
        public static final int About=0x7f070000;
        public static final int AddItem=0x7f070001;
        public static final int ExportPath=0x7f07000c;
        public static final int ExportText=0x7f07000b;
        public static final int ImportPath=0x7f070010;
        public static final int ImportText=0x7f07000f;
        public static final int ItemName=0x7f070002;
        public static final int ItemNotes=0x7f070003;
        public static final int MasterPw=0x7f070017;
        public static final int NewPw1=0x7f070007;
        public static final int NewPw1String=0x7f070008;
        public static final int NewPw2=0x7f070009;
        public static final int NewPw2String=0x7f07000a;
        public static final int OldPw=0x7f070005;
        public static final int OldPwString=0x7f070006;
        public static final int SaveCancel=0x7f070012;
        public static final int Settings=0x7f07001b;
        public static final int ShowQrText=0x7f070025;
        public static final int about=0x7f070027;
        public static final int btnChangePw=0x7f07001c;
        public static final int btnEditNotes=0x7f070024;
        public static final int btnExport=0x7f07001d;
        public static final int btnExportData=0x7f07000d;
        public static final int btnImport=0x7f07001e;
        public static final int btnImportData=0x7f070011;
        public static final int btnKeepOpen=0x7f070013;
        public static final int btnLogin=0x7f070018;
        public static final int btnNew=0x7f070015;
        public static final int btnSave=0x7f070004;
        public static final int btnSetTimeout=0x7f07001f;
        public static final int btnShowNotes=0x7f070023;
        public static final int btnShowQr=0x7f070020;
        public static final int chkPlaintext=0x7f07000e;
        public static final int contents=0x7f07001a;
        public static final int itemsText=0x7f070014;
        public static final int list=0x7f070016;
        public static final int qr_image=0x7f070026;
        public static final int results=0x7f070019;
        public static final int settings=0x7f070028;
        public static final int showItemLayout=0x7f070021;
        public static final int topbuttons=0x7f070022;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int additem=0x7f030001;
        public static final int changepw=0x7f030002;
        public static final int dataexport=0x7f030003;
        public static final int dataimport=0x7f030004;
        public static final int edititem=0x7f030005;
        public static final int items=0x7f030006;
        public static final int main=0x7f030007;
        public static final int settings=0x7f030008;
        public static final int showitem=0x7f030009;
        public static final int showqr=0x7f03000a;
    }
    public static final class menu {
        public static final int options_menu=0x7f060000;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int auto_timeout=0x7f040011;
        public static final int changepw=0x7f040008;
        public static final int dataexport=0x7f040009;
        public static final int dataimport=0x7f04000a;
        public static final int edit=0x7f040004;
        public static final int exportnow=0x7f04000b;
        public static final int footer=0x7f040015;
        public static final int hello=0x7f040000;
        public static final int importnow=0x7f04000c;
        public static final int keepopen=0x7f040014;
        public static final int login=0x7f040002;
        public static final int newitem=0x7f040006;
        public static final int notes=0x7f040007;
        public static final int resetdb=0x7f040010;
        public static final int safelistqr=0x7f04000e;
        public static final int save=0x7f040005;
        public static final int secs=0x7f040013;
        public static final int set=0x7f040012;
        public static final int show=0x7f040003;
        public static final int showqr=0x7f04000d;
        public static final int showqr_imgdesc=0x7f04000f;
    }
}
