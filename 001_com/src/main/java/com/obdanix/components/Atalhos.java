/*
 * Holds shared key combinations parsed from their text form, and a helper that closes a window
 * when Escape is pressed.
 */
package com.obdanix.components;

import com.obdanix.paf.util.Modulo;

import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

public class Atalhos {
    
    public static final KeyCombination ctrlP = KeyCodeCombination.keyCombination("Ctrl+P");
    public static final KeyCombination ctrlG = KeyCodeCombination.keyCombination("Ctrl+G");
    public static final KeyCombination f9 = KeyCodeCombination.keyCombination("F9");
    public static final KeyCombination ctrlM = KeyCodeCombination.keyCombination("Ctrl+M");
    public static final KeyCombination esc = KeyCodeCombination.keyCombination("ESCAPE");
    public static final KeyCombination ctrlC = KeyCodeCombination.keyCombination("Ctrl+C");
    
    public void closeByESC(Node node, Scene cena){
        // The handler is registered for every event type and picks out key presses by type name,
        // so it fires only for presses that reach this node or bubble up from a focused
        // descendant.
        node.addEventHandler(EventType.ROOT, event -> {
        if("KEY_PRESSED".equals(event.getEventType().getName())){
            KeyEvent ent = (KeyEvent) event;
            if(ent.getCode()==KeyCode.ESCAPE){
                Modulo.fecharJanela(cena);
            }
        }
    });
    }

}
