/*
 * Opens the help page in ShowHtml, passing the localized help title and a fixed web page under the
 * ShowHtml title and path keys.
 */
package com.midario.zztong.hp;

import android.content.Intent;
import android.view.View;

import com.midario.zztong.cmbc.R;

class MainHelpListener implements View.OnClickListener {
  final Main main;
  
  MainHelpListener(Main main) {
    this.main = main;
  }
  
  @Override
  public void onClick(View v) {
    Intent intent = new Intent(main, ShowHtml.class);
    intent.putExtra("ShowHtml_Title_Key", main.getString(R.string.helpinfo));
    intent.putExtra("ShowHtml_Html_Path_Key",
        "http://www.paydocs.example/web/zzt/Useinfo.html");
    
    main.startActivity(intent);
  }
}
