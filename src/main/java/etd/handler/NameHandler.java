package etd.handler;

import java.util.ArrayList;
import java.util.List;

import mypack.FormHandlerObject;

/**
 * Chooses the label for opening a document, "Согласование" or "Просмотр", and sets the soglas and
 * brak flags. The choice depends on fr, the tab, the document name and its status.
 */
public class NameHandler {
    public static final String SF ="Счет-фактура";
    public static final String CorrSF ="Корректировочный счет-фактура";
    public static final String Package ="Пакет документов";
    public static final String FPu26 ="ФПУ-26";
    public static final String FPu26ASR ="ФПУ-26 АСР";
    public static final String MH3 ="МХ-3";
    public static final String TORG12 ="ТОРГ-12";
    public static final String FPU26PPS ="ФПУ-26 ППС";
    public static final String MH1 ="МХ-1";
    public static final String ACTzud ="Акт ЗУД";
    public static final String ACTpp ="Акт приема передачи ТМЦ";
    public static final String ACTbrak ="Акт браковки";
    public static final String VU22 ="ВУ-22";
    public static final String VU23 ="ВУ-23_О";
    public static final String VU36 ="ВУ-36М_О";
    public static final String VU41 ="ВУ-41М";
    public static final String RDV="РДВ";
    public static final String Card="Карточка документ";
    public static final String Spravka="Справка 2612";
    public static final String RSH="Расчет стоимости услуг по хранению";
    public static final String RSV="Расчет стоимости услуг по погрузке/выгрузке";


    private static List signlist = new ArrayList();


    /**
     * Names in this list take the first four branches of process. Matching uses equals, so it must
     * be the exact whole name.
     */
    private static List acceptlist ;

    static {
        signlist.add(RDV);
        signlist.add(Package);

        acceptlist= new ArrayList();
        acceptlist.add(MH3);
        acceptlist.add(MH1);
        acceptlist.add(ACTpp);
        acceptlist.add(FPu26);
        acceptlist.add(FPu26ASR);
    }

    /**
     * Changes the given object and returns that same object.
     */
    public FormHandlerObject getName(FormHandlerObject handleobj) {

        return process(handleobj);
    }
    // Если этап согласования, пользователя из списка согласирования и галочка Заавершено не стоит, то кнопка Согласовать
    //если согласование и пользователь не из списка согласирования и галочка Заавершено стоит, то кнопка Просмотр
    //если этап отправка то кнопка Просмотр
    private FormHandlerObject process(FormHandlerObject handleObj) {
        // name and tabname must be non-null whenever a branch reaches its equals or contains call.
        int fr = handleObj.getUb().getFr();
        int visible = handleObj.getVisible();
        String name = handleObj.getName();
        int isSend = handleObj.getIsSend();
        boolean isSigned = handleObj.isSigned();
        String tabname = handleObj.getTabname();
        int read = handleObj.getRead();
        boolean editable = handleObj.isEditable();
        //Если согласование и галочка Завершено не стоит и пользователь отпределен в списке accept
        if (fr == 2 && visible == 0 && acceptlist.contains(name)) {
            if (isSend != 1 && !isSigned) {
                handleObj.setName("Согласование");
                handleObj.setBrak(true);
                handleObj.setSoglas(true);
            } else {
                handleObj.setName("Просмотр");
            }
        }
        //Если согласование, таб с отправленными документами
        else if (fr == 2 && tabname.equals("ID_SEND_GRID") && acceptlist.contains(name)) {
            handleObj.setName("Просмотр");
        }
        //Если просмотр документов
        else if (fr == 3 && tabname.equals("ID_DOCUMENT_GRID") && acceptlist.contains(name)) {
            //Если галочка Завершено не стоит и пользователь не просмотревший табку документов
            if (visible == 0 && !isSigned) {
                handleObj.setName("Согласование");
                handleObj.setBrak(true);
                handleObj.setSoglas(true);
            } else if (visible == 2) {
                handleObj.setName("Просмотр");
            }
        }
        //Если просмотр отправленных документов
        else if (fr == 3 && tabname.equals("ID_SEND_GRID") && acceptlist.contains(name)) {
            //Если этап отправки документов выполнен, то Просмотр, если нет Согласование
            if (isSend == 1) {
                handleObj.setName("Просмотр");
            } else {
                // This is the only branch that labels Согласование while clearing both flags.
                handleObj.setName("Согласование");
                handleObj.setBrak(false);
                handleObj.setSoglas(false);
            }
        }
        //Если согласование установке ЭЦП РДВ
        else if (fr == 2 && name.equals(RDV)) {
            //Если отправка выполнена или таб отправленных, то Просмотр все остальные случаи установка ЭЦП
            if (isSend == 1 || tabname.equals("ID_SEND_GRID")) {
                handleObj.setName("Просмотр");
            }
        }
        //Если просмотр установке ЭЦП РДВ и этап отправки выполнен - просмотр
        else if (fr == 3 && name.equals(RDV)) {
            if (isSend == 1) {
                handleObj.setName("Просмотр");
            }
        }
        //Если отправка установки ЭЦП выполнена или РДВ не отредактировано, то Просмотр , все остальные случаи Забраковать
        else if (fr == 1 && name.equals(RDV)) {
            // When RDV is unsent and editable, only brak is set and the name is left as it came.
            if (isSend != 1 && editable) {
                handleObj.setBrak(true);
            } else {
                handleObj.setName("Просмотр");
            }
        }
        //Отправка ПрУКа если этап выполнен или не отредактировано Просмотр
        else if ((fr == 1 || fr == 17) && (name.equals(FPu26)
                || name.equals(FPu26ASR) )) {
            //если этап выполнен или не разрешено редактирование просмотр
            if (isSend == 1 || !editable) {
                handleObj.setName("Просмотр");
            }
        }
        //Если этап "Отправка" и таб с деньгами, выставленными или финальный таб документов, то просмотр
        else if (    ( fr == 1 || fr == 17 ) && tabname.equals("ID_FIN_GRID")
                ||   ( fr == 1 || fr == 17 ) && tabname.equals("ID_ARCHIVE_GRID")
                ) {
            handleObj.setName("Просмотр");
        }
        //Если Отредактировано согласование Завершено просмотр
        else if (fr == 3 && isSend == 1 || fr == 2 && isSend == 1) {
            handleObj.setName("Просмотр");
        }
        else if (visible == 0 && fr == 8) {
            handleObj.setSoglas(true);
        }
         /*
         * Если не завершено редактирование и не Отправка документов , все остальные в Просмотр
                   */
        else if (isSend != 1 && editable && fr != 6) {
            if (name.equals(TORG12)) {
                if (fr == 2) {
                    // read -1 with visible 1 allows agreement without rejection. read 1 with
                    // visible 1 switches to Просмотр. Any other combination leaves the object as
                    // it was.
                    if (read == -1 && visible == 1) {
                        handleObj.setBrak(false);
                        handleObj.setSoglas(true);
                    }
                    //Если согласование, не в списоке для согласования и завершено стоит то Просмотр
                    if (read == 1  && visible == 1) {
                        handleObj.setName("Просмотр");
                    }
                }
                if (fr == 3 ) {
                //Если просмотр , не в списоке для согласования и завершено стоит то Просмотр
                    if (read == -1 && visible==1) {
                        handleObj.setName("Просмотр");
                    }
                }
            }
            //ФПУ-26 ППС и ФПУ-26 АСР
            else if (name .contains(FPU26PPS) || name .equals(FPu26ASR)) {
                if (fr == 1 || fr == 17 ) {
                    if (read == -1 && visible == 1 ) {
                        handleObj.setBrak(false);
                        handleObj.setSoglas(true);
                    }
                }
                if (fr == 2) {
                    if (read == -1  && visible == 1) {
                        handleObj.setBrak(false);
                        handleObj.setSoglas(true);
                    }
                    if (read == 1 && visible == 1) {
                        handleObj.setName("Просмотр");
                    }
                }
                if (fr == 3 ) {
                     if (read == -1 && visible == 1) {
                        handleObj.setName("Просмотр");
                    }
                }
            }
            //ЗПВ или ЗУВ на табе отправленных документов - Просмотр
            else if (fr == 11 && (name.equals("ЗПВ") ||name.equals("ЗУВ"))) {
                if (tabname.equals("ID_SEND_GRID")) {
                    handleObj.setName("Просмотр");
                }
            }
            else if (fr == 5 &&(name.equals("ЗПВ") ||name.equals("ЗУВ")||name.equals("СППВ"))) {
                //на табе отправленных документов - Просмотр
                if ( tabname.equals("ID_SEND_GRID")) {
                    handleObj.setName("Просмотр");
                }
            }
            else if (name .equals(SF) && handleObj.isNew()) {
                if (fr == 2) {
                    if (read == -1 && visible == 1) {
                        handleObj.setBrak(false);
                        handleObj.setSoglas(true);
                    }
                    if (read == 1 && visible == 1) {
                        handleObj.setName("Просмотр");
                    }
                }
                if (fr == 3) {
                    if (read == -1 && visible == 1) {
                        handleObj.setName("Просмотр");
                    }
                }
            }
        }
        else
            handleObj.setName("Просмотр");
        return handleObj;
    }
}
