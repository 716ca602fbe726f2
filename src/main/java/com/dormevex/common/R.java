package com.dormevex.common;

public final class R {

  private R() {
  }

  public static final class drawable {
    public static final int create_data_dir = 0x7f08007e;
    public static final int grant_data_dir = 0x7f0800a1;
    public static final int open_rom_dir = 0x7f0800f4;

    private drawable() {
    }
  }

  public static final class id {
    public static final int imageView = 0x7f0900d4;
    public static final int imageViewTitle = 0x7f0900d5;
    public static final int textViewMessage = 0x7f0901e5;
    public static final int textViewTitle = 0x7f0901e6;

    private id() {
    }
  }

  public static final class layout {
    public static final int dialog_grant_dir = 0x7f0c003a;

    private layout() {
    }
  }

  public static final class mipmap {
    public static final int grant_create_datadir = 0x7f0f0000;
    public static final int grant_open_datadir = 0x7f0f0001;

    private mipmap() {
    }
  }

  public static final class string {
    public static final int button_cancel = 0x7f110024;
    public static final int button_next = 0x7f11002d;
    public static final int button_ok = 0x7f11002e;
    public static final int grant_format_create_datadir = 0x7f11005f;
    public static final int grant_format_open_datadir = 0x7f110060;
    public static final int grant_format_open_romdir = 0x7f110061;
    public static final int grant_message_change_location = 0x7f110062;
    public static final int grant_message_change_name = 0x7f110063;
    public static final int grant_title_create_datadir = 0x7f110064;
    public static final int grant_title_open_datadir = 0x7f110065;
    public static final int grant_title_open_romdir = 0x7f110066;

    private string() {
    }
  }

  public static final class style {
    public static final int TextAppearanceDialogText = 0x7f1201f1;
    public static final int TextAppearanceDialogTitle = 0x7f1201f2;

    private style() {
    }
  }
}
