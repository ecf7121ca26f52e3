/*
 * Builds a contact-sync body in one of two forms, chosen by IfSingleContact: a single contact
 * record, or a batch that copies records already built. A single record holds the flag and global
 * id and, unless the flag is FLAG_CNT_DEL, the name parts and a list of labelled fields, each with
 * its type values. The field position counter lives on the instance and is never reset, so a
 * builder reused across calls keeps numbering from where it stopped.
 */
package cn.torribex.builder.bodybuilder;

import android.content.ContentValues;

import cn.torribex.builder.Xms;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ContactsSyncBuilder extends BodyBuilder{

    /**
     * Index written before each field; for example, two 3-field contacts built on one instance get
     * positions 0-2, then 3-5.
     */
    private int position =0;
    private String firstName=null;
    private String familyName=null;


    /**
     * Puts the whole trimmed name in firstName and leaves familyName empty; a null name becomes ""
     * so the length() calls below cannot throw.
     */
    private void separateName(String fullName){

        if (fullName==null){
            fullName="";
        }

        firstName=fullName.trim();

        familyName="";
    }


    public byte[] buildBodyArray(ContentValues par) throws IOException {

        ByteArrayOutputStream arros = new ByteArrayOutputStream();

         arros.reset();

        // getAsBoolean returns null when IfSingleContact is absent, and unboxing that null throws
        // NullPointerException.
        if (par.getAsBoolean("IfSingleContact")){

            long  globalId =  par.getAsLong("GlobalId");

            int intFlag =  par.getAsInteger("ContactFlag");

            arros.write(packInt32To8Bit(intFlag));
            arros.write(packLong32To32Bit(globalId));

            // A delete record ends after the flag and id.
            if (intFlag!=Xms.FLAG_CNT_DEL) {

                String name = par.getAsString("ContactFullName");
                separateName(name);
                int fieldCount = par.getAsInteger("FieldCount");
                arros.write(packInt32To16Bit((firstName.length() * 2)));
                arros.write(packString(firstName));
                arros.write(packInt32To16Bit((familyName.length() * 2)));
                arros.write(packString(familyName));
                arros.write(packInt32To16Bit(fieldCount));
                for (int i = 0; i < fieldCount; i++) {
                    // Per-field keys append the index; for example, field 2 reads FldLabel2,
                    // FldContent2 and FldTypeCount2, and its first type value is read from
                    // 2FldTypeVal0.
                    String desc = par.getAsString("FldLabel" + Integer.toString(i));
                    byte[] contentArr = par.getAsByteArray("FldContent" + Integer.toString(i));
                    int typeCount = par.getAsInteger("FldTypeCount" + Integer.toString(i));
                    arros.write(packInt32To16Bit(position));
                    arros.write(packInt32To16Bit((desc.length() * 2)));
                    arros.write(packString(desc));
                    // Content is raw bytes, so its length is the array length, not a doubled char
                    // count.
                    arros.write(packInt32To16Bit(contentArr.length));
                    arros.write(contentArr);
                    arros.write(packInt32To8Bit(typeCount));
                    for (int j = 0; j < typeCount; j++) {
                        int typej = par.getAsInteger(Integer.toString(i) + "FldTypeVal" + Integer.toString(j));
                        arros.write(packInt32To8Bit(typej));

                    }
                    position++;
                }

            }


        }else {

            // Batch form: after Count and Remainder, it copies Count ready-made items as-is from
            // ContactItem0 onward. A missing item is null, and writing it throws
            // NullPointerException.
            int  contactsCount = par.getAsInteger("Count");
            int remainder = par.getAsInteger("Remainder");
            arros.write(packInt32To16Bit(contactsCount));
            arros.write(packInt32To16Bit(remainder));


            for (int i=0;i< contactsCount;i++){
                arros.write(par.getAsByteArray("ContactItem"+i));
            }

        }



        return arros.toByteArray() ;

    }
}
